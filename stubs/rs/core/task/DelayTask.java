// Stand-in for the engine's delay task (rs.core.task): finishes once its time has passed on the clock
// that drives the landscape. That clock is frameClock: each renderer passes its ticker's frame
// milliseconds to it (rs.lib.mp.pixi.Renderer), so a delay runs on landscape time and stands still
// while the landscape is paused.
package rs.core.task;

import rs.core.event.EventListener;
import rs.core.event.Signal;

public class DelayTask extends Task {
    /**
     * The milliseconds of each frame of the landscape clock.
     */
    public static final Signal<Long> frameClock = new Signal<>();

    private final long delay;
    private long elapsed;
    private final EventListener<Long> frameListener = this::onFrame;

    public DelayTask(long delay) {
        this.delay = delay;
    }

    @Override
    protected void doStart() {
        if (delay <= 0) {
            done();
            return;
        }
        frameClock.add(frameListener);
    }

    private void onFrame(Long ms) {
        elapsed += ms;
        if (elapsed >= delay) {
            frameClock.remove(frameListener);
            done();
        }
    }

    @Override
    public void cancel() {
        frameClock.remove(frameListener);
        super.cancel();
    }
}
