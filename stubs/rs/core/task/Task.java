// Stand-in for the engine's task (rs.core.task): started once, it runs doStart(); the task finishes
// when done() or errorFinish() is called, or when it is cancelled, and then tells onFinishSignal and
// the finish callback.
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.event.Signal;

public abstract class Task {
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private Exception error;
    private Function1<? super TaskEvent, Unit> onFinishCallback;

    public void start() {
        if (running || finished) {
            throw new IllegalStateException("Task already started: " + this);
        }
        running = true;
        doStart();
    }

    /**
     * The work; a subclass calls done() when it has finished. By default the task ends at once.
     */
    protected void doStart() {
        done();
    }

    /**
     * Runs a finished task once more, as a retry does: its error is forgotten and doStart() runs again.
     */
    protected void restart() {
        finished = false;
        cancelled = false;
        error = null;
        running = true;
        doStart();
    }

    public void done() {
        finish();
    }

    public void errorFinish(Exception e) {
        error = e;
        finish();
    }

    public void cancel() {
        if (finished) {
            return;
        }
        cancelled = true;
        finish();
    }

    private void finish() {
        if (finished) {
            return;
        }
        running = false;
        finished = true;
        TaskEvent event = new TaskEvent(this);
        onFinishSignal.dispatch(event);
        if (onFinishCallback != null) {
            onFinishCallback.invoke(event);
        }
    }

    /**
     * The function told when the task finishes (replacing any set before).
     */
    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public Exception getError() {
        return error;
    }
}
