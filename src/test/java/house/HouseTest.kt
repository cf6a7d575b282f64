/*
 * Starts the main screen with the oriental landscape and checks the house's first lantern. Its on
 * and off clips switch with the day phase, and its rotation follows the wind. The wind speed is
 * put on the context's state before setup, so the landscape reads it when built. Later the
 * landscape's wind model is changed directly, and the looper is idled 30 seconds each time so the
 * swing can settle before its angle is read.
 */
package house

import android.content.Intent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import oriental.OrientalLandscape
import rs.lib.mp.pixi.DisplayUtil
import yo.activity.MainActivity

/**
 * The Pagoda's house, started by MainActivity with the oriental landscape: its lantern is lit by
 * night and swings with the wind.
 */
@RunWith(RobolectricTestRunner::class)
class HouseTest {
    @Test
    fun theLanternIsLitByNightAndSwingsWithTheWind() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_LANDSCAPE, MainActivity.ORIENTAL)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        val context = controller.get().landscapeContext
        // Set before setup(), so the landscape built during setup starts with this wind.
        context.state.weather.windSpeed = 20f
        controller.setup()
        val landscape = controller.get().landscape as OrientalLandscape
        val lantern = DisplayUtil.findByPath(landscape.view!!, "house_mc/lantern1_mc")!!
        val on = DisplayUtil.findByPath(landscape.view!!, "house_mc/lantern1_mc/on_mc")!!
        val off = DisplayUtil.findByPath(landscape.view!!, "house_mc/lantern1_mc/off_mc")!!
        assertTrue(off.isVisible && !on.isVisible)
        // A phase of 0.9 is night, so the lantern turns on.
        context.state.dayPhase.setValue(0.9)
        assertTrue(on.isVisible && !off.isVisible)

        // A wind of 20 is held to 8 and softened to its cube root: the lantern leans to -2°.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(-2.0, Math.toDegrees(lantern.rotation.toDouble()), 0.2)
        // By the same rule, a speed of -1 has a cube root of -1, so the lean flips sign to about
        // +1°.
        landscape.windModel.speed = -1f
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(1.0, Math.toDegrees(lantern.rotation.toDouble()), 0.2)
        controller.pause().stop().destroy()
    }
}
