// Stand-in for the engine's composite task (rs.core.task): runs its tasks one after another and
// finishes after the last; it fails with the first task that fails, and stops there.
package rs.core.task;

import java.util.ArrayList;
import java.util.List;

public class CompositeTask extends Task {
    private final List<Task> tasks = new ArrayList<>();
    private int index;

    public void add(Task task) {
        tasks.add(task);
    }

    @Override
    protected void doStart() {
        startNext();
    }

    private void startNext() {
        if (isFinished()) {
            return;
        }
        if (index >= tasks.size()) {
            done();
            return;
        }
        Task task = tasks.get(index++);
        task.onFinishSignal.addOnce(event -> {
            if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                startNext();
            }
        });
        task.start();
    }

    @Override
    public void cancel() {
        super.cancel();
        if (index > 0) {
            tasks.get(index - 1).cancel();
        }
    }
}
