// Stand-in for the engine's task event (rs.core.task): what a task dispatches when it finishes.
package rs.core.task;

public class TaskEvent {
    public final Task task;

    public TaskEvent(Task task) {
        this.task = task;
    }
}
