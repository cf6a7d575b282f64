// Stand-in for the engine's runnable task (rs.core.task): runs doRun() on the executor it is given
// and finishes when doRun() returns, or fails with what doRun() throws.
package rs.core.task;

import java.util.concurrent.Executor;

public abstract class RunnableTask extends Task {
    private final Executor executor;

    public RunnableTask(Executor executor) {
        this.executor = executor;
    }

    protected abstract void doRun();

    @Override
    protected void doStart() {
        executor.execute(() -> {
            try {
                doRun();
            } catch (Exception e) {
                errorFinish(e);
                return;
            }
            done();
        });
    }
}
