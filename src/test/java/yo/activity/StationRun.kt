package yo.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import app.locationinfo.LocationInfo
import app.purge.SettingsHolder
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import weather.StationInfo
import yo.app.R

/**
 * Runs the program under Robolectric at a location with a weather station, then switches to another
 * station's location and to one without a station (the intent's "location" extra), and prints the
 * station label (its bold part in **), its visibility and its animation after each step and a while
 * later, with the milliseconds since the step began (Robolectric runs a started animation's frames to
 * its end); asserts nothing. The README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class StationRun {
    @Test
    fun run() {
        // Home is London, whose weather comes from a personal station; Berlin has no station.
        SettingsHolder.locationController.locationManager.apply {
            add(LocationInfo("2643743", "London", StationInfo("PWS_ILONDON77", "Camden Town")))
            add(LocationInfo("2988507", "Paris", StationInfo("MID_LFPO", "Paris-Orly")))
            add(LocationInfo("2950159", "Berlin"))
            homeId = "2643743"
        }
        // Reset at each step, so the printed times count from the latest step's start.
        var stepStart = SystemClock.uptimeMillis()
        // Only created and started here, so the first line shows the label before postCreate and
        // resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val label = controller.get().findViewById<TextView>(R.id.station_label)!!
        fun print(step: String) {
            val text = label.text as? Spanned
            val shown = text?.let { t ->
                val bold = t.getSpans(0, t.length, StyleSpan::class.java).filter { it.style == Typeface.BOLD }
                // Spans are handled from the last start back, so inserting ** at a later offset
                // does not move earlier ones. For example, "at Camden" with 3..9 bold becomes "at
                // **Camden**". Bold spans are taken not to overlap.
                bold.sortedByDescending { t.getSpanStart(it) }.fold(t.toString()) { s, span ->
                    val start = t.getSpanStart(span)
                    val end = t.getSpanEnd(span)
                    s.substring(0, start) + "**" + s.substring(start, end) + "**" + s.substring(end)
                }
            } ?: label.text
            val visibility = when (label.visibility) {
                View.VISIBLE -> "visible"
                View.INVISIBLE -> "invisible"
                else -> "gone"
            }
            val anim = label.animation?.let { "${it.javaClass.simpleName} of ${it.duration} ms" } ?: "none"
            println("$step (${SystemClock.uptimeMillis() - stepStart} ms): label \"$shown\", $visibility, " +
                "animation $anim")
        }
        print("started at London")
        controller.postCreate(null).resume().visible()
        print("  resumed")
        for ((id, name) in listOf("2988507" to "Paris", "2950159" to "Berlin")) {
            stepStart = SystemClock.uptimeMillis()
            // newIntent hands the intent to the running activity instead of starting another.
            controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, id))
            print("switched to $name")
            // Moves the main looper's clock on by 100 ms and runs what falls due in that time,
            // animation frames included.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            print("  later")
        }
        controller.pause().stop().destroy()
    }
}
