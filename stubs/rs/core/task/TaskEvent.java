// Stand-in for the engine's task event (rs.core.task): what a task dispatches when it finishes.
package rs.core.task;

public class TaskEvent {
    public final Task task;

    /**
     * Set once a listener has handled the event (an error it shows), so none other reports it.
     */
    public boolean consumed;

    public TaskEvent(Task task) {
        this.task = task;
    }

    public void consume() {
        consumed = true;
    }

    /**
     * The task, where it can be retried; null otherwise.
     */
    public Retryable getTarget() {
        return task instanceof Retryable ? (Retryable) task : null;
    }

    /**
     * A task that can run again after it has finished with an error.
     */
    public interface Retryable {
        void retry(boolean manual, boolean silent);
    }
}
