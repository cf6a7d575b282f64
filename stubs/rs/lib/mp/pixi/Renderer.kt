// Stand-in for the renderer (rs.lib.mp.pixi): draws nothing. Its ticker carries each frame's time to
// whoever listens, as the GL view (yo.lib.gl.GlView) drives it; that is the clock that drives the
// landscape: each frame runs the blocks posted for it, then moves on the rs.core.task.DelayTasks
// started on it. Its stage is the root of its display tree.
package rs.lib.mp.pixi

import app.time.AnimationTimer
import rs.lib.mp.thread.ThreadController

class Renderer {
    val ticker = AnimationTimer()

    /**
     * The ticker under the name some callers give it.
     */
    val timer: AnimationTimer
        get() = ticker
    val stage = Stage(this)
    val info = "stand-in renderer (draws nothing)"
    private val threadController = ThreadController()
    private var width = 0
    private var height = 0

    init {
        current = this
        ticker.changeEvent.add {
            current = this
            threadController.runPosted()
        }
    }

    fun requireStage(): Stage = stage

    fun getThreadController(): ThreadController = threadController

    /**
     * Runs the block at the start of the next frame.
     */
    fun post(block: () -> Unit) {
        threadController.post(block)
    }

    fun runLater(block: () -> Unit) {
        threadController.post(block)
    }

    fun getWidth(): Int = width

    fun getHeight(): Int = height

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /**
     * Nothing is drawn, so no GL context can be lost.
     */
    fun isContextLost(): Boolean = false

    companion object {
        /**
         * The renderer whose frame runs now, or else the last made: a delay started now runs on its
         * clock (one of a landscape that is gone never ends).
         */
        @JvmStatic
        var current: Renderer? = null
    }
}
