/*
 * Adds Munich to the location manager, starts the main activity, then sends a new intent selecting
 * it and checks that the location screen's label shows the name in white and hides about two
 * seconds later.
 */
package app.location

import android.content.Intent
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
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class LocationScreenTest {
    @Test
    fun theNameShowsOnAChangeAndHidesAfterTwoSeconds() {
        SettingsHolder.locationController.locationManager.add(LocationInfo("2867714", "Munich"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = controller.get().glView.renderer.stage.children.filterIsInstance<LocationHost>().single()
        val label = (host.children.single() as LocationScreen).content

        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LOCATION, "2867714"))
        assertEquals("Munich", label.text)
        assertTrue(label.isVisible)
        assertEquals(0xffffff, label.color)
        // Idling 1900 ms, short of two seconds, then 200 ms more pins the hiding between 1.9 and
        // 2.1 seconds after the change.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertTrue(label.isVisible)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertFalse(label.isVisible)
        controller.pause().stop().destroy()
    }
}
