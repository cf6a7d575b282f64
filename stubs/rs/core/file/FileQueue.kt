// Stand-in for the engine's file-work queue (rs.core.file): runs the tasks added to it one at a time,
// in the order they were added.
package rs.core.file

import rs.core.task.Task

object FileQueue {
    private val queue = ArrayDeque<Task>()
    private var current: Task? = null

    fun add(task: Task) {
        queue.addLast(task)
        if (current == null) {
            startNext()
        }
    }

    private fun startNext() {
        val task = queue.removeFirstOrNull()
        current = task
        if (task == null) {
            return
        }
        task.onFinishSignal.addOnce { startNext() }
        task.start()
    }
}
