package threads

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Where tasks run their work off the main thread.
 */
object TaskThreads {
    /**
     * One background thread, which runs its work in the order it was given.
     */
    @JvmField
    val background: Executor = Executors.newSingleThreadExecutor { Thread(it, "background").apply { isDaemon = true } }
}
