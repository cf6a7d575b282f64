package yo.activity

import android.content.Intent
import app.location.LocationHost
import app.location.LocationScreen
import app.locationinfo.LocationInfo
import app.purge.SettingsHolder
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the program under Robolectric, switches the location twice as a location list would (the
 * intent's "location" extra), presses back, and prints the location and the name label after each
 * step; asserts nothing. The README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class LocationRun {
    @Test
    fun run() {
        // The locations the user has, as the location search found them; home is London.
        SettingsHolder.locationController.locationManager.apply {
            add(LocationInfo("2643743", "London"))
            add(LocationInfo("2988507", "Paris"))
            add(LocationInfo("2950159", "Berlin"))
            homeId = "2643743"
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val host = activity.glView.renderer.stage.children.filterIsInstance<LocationHost>().single()
        // The host must hold exactly one child, the location screen.
        val label = (host.children.single() as LocationScreen).content
        fun print(step: String) {
            val location = SettingsHolder.locationController.locationRef.get()
            println("$step: location ${location.id} (${location.getInfo()?.name}), label \"${label.text}\" " +
                if (label.isVisible) "shown" else "hidden")
        }
        print("start")
        for (id in listOf("2988507", "2950159")) {
            // The new intent is delivered to the running activity, as a location list would send
            // it.
            controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, id))
            print("switch to $id")
            // 2.5 s for the switch and its label to settle before printing again.
            ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
            print("2.5 s later")
        }
        activity.onBackPressed()
        print("back")
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        print("2.5 s later")
        // The third back press below shows whether the activity is finishing.
        activity.onBackPressed()
        print("back")
        activity.onBackPressed()
        println("back: the activity is ${if (activity.isFinishing) "finishing" else "still open"}")
        controller.pause().stop().destroy()
    }
}
