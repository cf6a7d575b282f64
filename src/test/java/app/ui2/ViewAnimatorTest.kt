/*
 * Tests the view animator's fades, hide and expand under Robolectric, moving the main looper's
 * clock by hand so each animation's end can be timed. The first test switches the main screen
 * between a location with a station and one without. It checks the station label's bold id, its
 * 200 ms alpha fade-in and its removal. The other tests act on a plain TextView that shownView
 * places in a resumed activity. Listeners on onExpanded record how often or when an animation
 * ends, and the timing checks allow for the looper's frame step.
 */
package app.ui2

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.TextView
import app.locationinfo.LocationInfo
import app.purge.SettingsHolder
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import weather.StationInfo
import yo.activity.MainActivity
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class ViewAnimatorTest {
    @Test
    fun theMainScreenShowsTheLocationsStationFadingInAndHidesItWithoutOne() {
        // Two locations are registered before the activity starts: the first has no station, while
        // the second has the one the label must show.
        SettingsHolder.locationController.locationManager.apply {
            add(LocationInfo("3169070", "Rome"))
            add(LocationInfo("3117735", "Madrid", StationInfo("MID_LEMD", "Madrid-Barajas")))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val label = controller.get().findViewById<TextView>(R.id.station_label)!!
        // Starting on the station-less location and idling 600 ms lets any fade settle, so the
        // next switch begins from a hidden label.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, "3169070"))
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)

        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, "3117735"))
        // Read right after the intent and before any idling, while the fade-in has only just
        // begun.
        val text = label.text as Spanned
        assertEquals("Weather station: MID_LEMD Madrid-Barajas", text.toString())
        // single() also checks that there is exactly one bold span.
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals("MID_LEMD", text.substring(text.getSpanStart(bold), text.getSpanEnd(bold)))
        assertTrue(label.animation is AlphaAnimation)
        assertEquals(200L, label.animation.duration)
        // 300 ms is past the 200 ms fade, so the label must be left visible.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, label.visibility)

        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, "3169070"))
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // GONE rather than INVISIBLE: moving to a location without a station takes the label out
        // of layout.
        assertEquals(View.GONE, label.visibility)
        controller.pause().stop().destroy()
    }

    @Test
    fun fadeOutEndsInvisibleAndSignalsOnExpanded() {
        val view = shownView()
        val animator = ViewAnimator(view)
        var expanded = 0
        // The listener counts its calls, so the assert below shows that onExpanded fires exactly
        // once for a fade-out too, not only for expand.
        animator.onExpanded.add { _: Any? -> expanded++ }
        animator.fadeOut()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(View.INVISIBLE, view.visibility)
        assertEquals(1, expanded)
    }

    @Test
    fun aFadeIsAnimatingUntilItEnds() {
        val animator = ViewAnimator(shownView())
        animator.fadeIn()
        // isAnimating is already true straight after the fade starts, before any frame has run.
        assertTrue(animator.isAnimating())
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertFalse(animator.isAnimating())
        animator.fadeOut()
        assertTrue(animator.isAnimating())
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertFalse(animator.isAnimating())
    }

    @Test
    fun fadeOutAndHideEndsGoneAfter500Ms() {
        var goneAt = 0L
        val view = shownView { activity ->
            object : TextView(activity) {
                override fun setVisibility(visibility: Int) {
                    super.setVisibility(visibility)
                    if (visibility == View.GONE) goneAt = SystemClock.uptimeMillis()
                }
            }
        }
        ViewAnimator.fadeOutAndHide(view)
        // Kept before idling, while the animation is still on the view; its startTime anchors the
        // timing check.
        val anim = view.animation
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, view.visibility)
        // Robolectric steps animations in 15 ms frames: the end comes within two frames of 500 ms.
        assertTrue(goneAt - anim.startTime in 500L until 530L)
    }

    @Test
    fun expandSlidesFromAboveOverItsDurationThenSignalsOnExpanded() {
        val view = shownView()
        val animator = ViewAnimator(view)
        var expandedAt = 0L
        animator.onExpanded.add { _: Any? -> expandedAt = SystemClock.uptimeMillis() }
        // 400 ms replaces the default expand duration, so the end must fall within two frames of
        // 400 ms.
        animator.setExpandDuration(400)
        animator.expand()
        val anim = view.animation
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(expandedAt - anim.startTime in 400L until 430L)

        // Samples the animation's matrix at a given time; value 5 of the 3×3 matrix is the y
        // translation.
        fun y(time: Long): Float {
            val t = Transformation()
            anim.getTransformation(time, t)
            return FloatArray(9).also { t.matrix.getValues(it) }[5]
        }
        // The expand starts one view height above the view's place and ends on it: for a view 50
        // px tall, y goes from -50 at the start to 0 at 400 ms.
        assertEquals(-view.height.toFloat(), y(anim.startTime), 0f)
        assertEquals(0f, y(anim.startTime + 400), 0f)
    }

    /**
     * A laid-out, visible view in a resumed activity.
     */
    private fun shownView(create: (Activity) -> TextView = { TextView(it) }): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = create(activity).apply { text = "Weather station" }
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        // Idling runs the pending layout pass, so the view has a height before any animation reads
        // it.
        ShadowLooper.idleMainLooper()
        return view
    }
}
