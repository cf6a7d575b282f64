// Stand-in for the engine's conditional task (rs.core.task): on the executor it is given, runs doRun()
// only when doNeed() says so, then finishes (or fails with what they throw).
package rs.core.task;

import java.util.concurrent.Executor;

public abstract class ConditionalTask extends Task {
    private final Executor executor;

    public ConditionalTask(Executor executor) {
        this.executor = executor;
    }

    protected abstract boolean doNeed();

    protected abstract void doRun();

    @Override
    protected void doStart() {
        executor.execute(() -> {
            try {
                if (doNeed()) {
                    doRun();
                }
            } catch (Exception e) {
                errorFinish(e);
                return;
            }
            done();
        });
    }
}
