// Stand-in for the GL surface view (yo.lib.gl): an Android view that draws nothing. Like a
// GLSurfaceView it runs between onResume() and onPause(); while it runs it drives its renderer's
// ticker from the main looper, a frame every FRAME_MS, with the time passed since the last frame.
// The renderer takes the view's size, and its stage is told the touches the view gets.
package yo.lib.gl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent

open class GlView(context: Context) : View(context) {
    val renderer = Renderer()
    private val handler = Handler(Looper.getMainLooper())
    var isSurfaceCreated = false
        private set
    private var lastFrameTime = 0L
    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            renderer.ticker.setDuration(now - lastFrameTime)
            lastFrameTime = now
            handler.postDelayed(this, FRAME_MS)
        }
    }

    fun onResume() {
        // Only the first onResume() creates the surface; a GLSurfaceView may create it again after
        // losing its EGL context.
        if (!isSurfaceCreated) {
            isSurfaceCreated = true
            doGlSurfaceCreated()
        }
        renderer.ticker.setEnabled(true)
        lastFrameTime = SystemClock.uptimeMillis()
        handler.removeCallbacks(frame)
        handler.postDelayed(frame, FRAME_MS)
    }

    fun onPause() {
        handler.removeCallbacks(frame)
        renderer.ticker.setEnabled(false)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        renderer.setSize(w, h)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        renderer.stage.onMotion.dispatch(RsMotionEvent(event.x, event.y, event.actionMasked, event.pointerCount))
        return true
    }

    protected open fun doGlSurfaceCreated() {
    }

    companion object {
        const val FRAME_MS = 33L
    }
}
