/*
 * Converts between int and boolean flags, treating any nonzero int as true and true as 1. It also
 * logs messages under the "AlarmClockOptions" tag, but only while the debug flag is set.
 */
package app.alarm;

import util.DebugFlags;

import rs.core.MpLoggerKt;

public abstract class AlarmOptions {
    public static final boolean toBoolean(int value) { return intToBoolean(value); }
    public static final int toInt(boolean value) { return booleanToInt(value); }

    private static final boolean intToBoolean(int value) { return value != 0; }
    private static final int booleanToInt(boolean value) { return value ? 1 : 0; }

    private static final void logDebug(String message) {
        if (DebugFlags.debug) {
            MpLoggerKt.log("AlarmClockOptions", message);
        }
    }

    public static final void logMessage(String message) { logDebug(message); }
}
