// Stand-in for the renderer (rs.lib.mp.pixi): draws nothing. Its ticker carries each frame's time to
// whoever listens, as the GL view (yo.lib.gl.GlView) drives it; that is the clock that drives the
// landscape, so each frame also moves its delays' clock on (the rs.core.task.DelayTasks started on
// it), after running the blocks posted for the frame. Its stage is the root of its display tree.
package rs.lib.mp.pixi

import app.time.AnimationTimer
import rs.core.event.Signal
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

    /**
     * The milliseconds of each frame, for the delays started on this renderer.
     */
    val frameClock = Signal<Long>()

    init {
        current = this
        ticker.changeEvent.add { ms ->
            current = this
            threadController.runPosted()
            frameClock.dispatch(ms)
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
