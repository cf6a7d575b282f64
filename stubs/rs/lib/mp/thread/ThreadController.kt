// Stand-in for the renderer's thread controller (rs.lib.mp.thread): the renderer's work runs on the
// thread that made it; posted blocks run at the start of the renderer's next frame.
package rs.lib.mp.thread

class ThreadController {
    private val thread = Thread.currentThread()
    private val posted = ArrayList<() -> Unit>()

    fun checkThread() {
        check(Thread.currentThread() === thread) {
            "Wrong thread: ${Thread.currentThread().name}, expected ${thread.name}"
        }
    }

    fun post(block: () -> Unit) {
        posted.add(block)
    }

    fun post(runnable: Runnable) {
        posted.add { runnable.run() }
    }

    /**
     * Runs the blocks posted so far; blocks they post wait for the next frame.
     */
    fun runPosted() {
        val blocks = ArrayList(posted)
        posted.clear()
        blocks.forEach { it() }
    }
}
