// Stand-in for the engine's delay task (rs.core.task): finishes once its time has passed on the clock
// that drives the landscape. That clock is the ticker of the renderer it is started on (the one whose
// frame runs, rs.lib.mp.pixi.Renderer.current): its frames' milliseconds, so a delay runs on
// landscape time, stands still while the landscape is paused and never ends once it is gone.
package rs.core.task;

import rs.core.event.EventListener;
import rs.core.event.Signal;
import rs.lib.mp.pixi.Renderer;

public class DelayTask extends Task {
    private Signal<Long> frameClock = new Signal<>();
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
        Renderer renderer = Renderer.getCurrent();
        if (renderer != null) {
            frameClock = renderer.getTicker().changeEvent;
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
