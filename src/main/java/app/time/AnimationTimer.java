/*
 * Frame clock for animation: a count-down timer and a lazily made ticker both follow one enabled
 * flag. setDuration adds one frame's milliseconds to the running time and dispatches them on
 * changeEvent.
 */
package app.time;

import time.Clock;
import util.DebugFlags;

public final class AnimationTimer {
    private boolean enabled;
    public long startTime;
    private Ticker ticker;
    private CountDownTimer timer;
    public long duration;
    private long time;
    public rs.core.event.Signal<Long> changeEvent = new rs.core.event.Signal<>();

    /**
     * Expires strictly after lastTime plus period: a Timeout made at 1000 with period 500 is still
     * live at 1500 and expired at 1501.
     */
    public static final class Timeout {
        private long lastTime;
        private final long period;

        public Timeout(long period) {
            this.period = period;
            this.lastTime = Clock.now();
        }

        public final long getPeriod() {
            return this.period;
        }

        public final boolean isExpired() {
            return Clock.now() > this.lastTime + this.period;
        }
    }

    public final void dispose() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.ticker != null) {
            this.ticker.dispose();
        }
        // The timer reference is kept after cancel, but the ticker is nulled, so a later
        // getOrCreateTicker builds a fresh one.
        this.ticker = null;
    }

    public final void createTimer() {
        // About 30 frames per second scaled by debug speed; for example, timeScale 2 gives
        // (long)16.67 = 16 ms.
        this.timer = new CountDownTimer((long) (33.333332f / DebugFlags.timeScale));
    }

    public final Ticker getOrCreateTicker() {
        Ticker ticker = this.ticker;
        if (ticker == null) {
            ticker = new Ticker();
            // A new ticker copies the current enabled flag, so it starts in step with the timer.
            ticker.setEnabled(this.enabled);
            this.ticker = ticker;
        }
        return ticker;
    }

    public final void setEnabled(boolean enabled) {
        // Setting the current value again returns early and leaves the timer and ticker untouched.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (this.timer != null) {
            this.timer.setEnabled(enabled);
        }
        if (this.ticker != null) {
            this.ticker.setEnabled(enabled);
        }
    }

    /**
     * The signal that tells each frame's milliseconds, under the name some callers give it.
     */
    public rs.core.event.Signal<Long> getOnTick() {
        return changeEvent;
    }

    /**
     * The milliseconds the frames have taken so far: the time of this clock.
     */
    public final long getTime() {
        return this.time;
    }

    public final void setDuration(long duration) {
        // While disabled the step is forced to 0, so time does not advance, but listeners still
        // receive a dispatch of 0.
        if (!this.enabled) {
            duration = 0;
        }
        this.duration = duration;
        this.time += duration;
        this.changeEvent.dispatch(duration);
    }
}
