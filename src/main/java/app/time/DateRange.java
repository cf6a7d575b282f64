/*
 * Time interval with both ends included, as contains shows. Bad arguments are only logged as
 * severe, and the values are stored anyway.
 */
package app.time;

import rs.core.MpLoggerKt;

public final class DateRange {
    public long end;
    public long start;

    public DateRange(long start, long end) {
        if (start == 0 || end == 0) {
            MpLoggerKt.severe("DateRange(), parameters are missing");
        }
        if (start > end) {
            MpLoggerKt.severe("DateRange(), \"start\" is more than \"end\"");
        }
        this.start = start;
        this.end = end;
    }

    public final boolean contains(long time) {
        // Both bounds are inclusive by the sign of TimeUtil.compare, so a time equal to start or
        // end is contained.
        return TimeUtil.compare(time, this.start) >= 0 && TimeUtil.compare(time, this.end) <= 0;
    }

    @Override
    public String toString() {
        return TimeUtil.format(this.start) + " - " + TimeUtil.format(this.end);
    }
}
