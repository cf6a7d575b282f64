package yo.activity

import android.os.SystemClock
import android.view.MotionEvent
import app.swipe.HudScreen
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import yo.core.options.HudOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Runs the program under Robolectric, swipes the main screen's HUD up (hiding it) and down (showing
 * it) with a finger's touches on the GL view, and prints the panel's y, progress and state and
 * whether the UI options show the HUD, during each swipe and after it has come to rest; asserts
 * nothing. The README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class HudRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val hud = activity.glView.renderer.stage.children.filterIsInstance<HudScreen>().single()
        fun print(step: String) {
            val panel = hud.panel
            println("$step: panel y ${panel.y}, progress ${hud.progress}, state " +
                "${panel.getSwipeController().getState()}, UiOptions.hud.isVisible ${UiOptions.hud.isVisible}, " +
                "HudOptions hidden ${HudOptions.isHudHidden()}")
        }
        fun touch(action: Int, y: Float) {
            // Each event's down time and event time are both now, and every touch is at x 200.
            val now = SystemClock.uptimeMillis()
            activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 200f, y, 0))
        }
        fun swipe(name: String, ys: List<Float>) {
            // The first y goes down, the middle ones move, and the last one lets go.
            touch(MotionEvent.ACTION_DOWN, ys.first())
            ys.drop(1).forEach { touch(MotionEvent.ACTION_MOVE, it) }
            // Printed before letting go, so this shows the panel mid-swipe.
            print("$name, finger at y ${ys.last()}")
            touch(MotionEvent.ACTION_UP, ys.last())
            // Half a second for the panel to settle after the finger lifts.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            print("$name, 0.5 s after letting go")
        }
        print("start")
        // The y values fall, so the finger moves up the screen; in the next swipe they rise.
        swipe("swipe up", listOf(300f, 250f, 150f, 50f))
        swipe("swipe down", listOf(20f, 120f, 250f, 380f))
        controller.pause().stop().destroy()
    }
}
