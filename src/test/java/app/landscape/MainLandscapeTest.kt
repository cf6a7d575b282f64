/*
 * Starts the main activity under Robolectric, with or without the egg hunt, and checks the
 * landscape's layer order, where the balloons and the egg sit, and how the sound bus volume
 * follows the activity's lifecycle and the volume setting. Each test builds its own activity
 * through start, which passes the egg-hunt flag in the launch intent.
 */
package app.landscape

import android.content.Intent
import egg.EggView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class MainLandscapeTest {
    private fun start(eggHunt: Boolean) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.EXTRA_EGG_HUNT, eggHunt)
    ).setup()

    /**
     * Takes the class names of the children of the root's first child, in child order, so the
     * lists compare the layers' order and not just their presence.
     */
    private fun layerNames(activity: MainActivity) =
        activity.landscape.view!!.root.children[0].children.map { it::class.simpleName }

    @Test
    fun buildsItsLayersInOrder() {
        val activity = start(false).get()
        assertEquals(
            listOf("MountainsLayer", "FrontLandLayer", "BackLandLayer", "FarLandLayer", "WeatherLayer",
                "FlockPart", "CloudPart", "BalloonsPart", "SunPart"),
            layerNames(activity)
        )
        val view = activity.landscape.view!!
        assertEquals(415f, DisplayUtil.findByPath(view, "backLand_mc/balloons")!!.x)
    }

    @Test
    fun eggHuntLayerPutsTheEggUnderTheFrontGround() {
        val activity = start(true).get()
        assertEquals("EggHuntLayer", layerNames(activity).last())
        val ground = DisplayUtil.findByPath(activity.landscape.view!!, "frontLand_mc/ground_mc") as DisplayObjectContainer
        // The egg is expected as the ground's first child, which is what puts it under the rest of
        // ground_mc.
        val egg = ground.children[0] as EggView
        assertEquals(0.65f, egg.scale, 1e-6f)
        assertEquals(200f, egg.distanceMeters)
    }

    @Test
    fun soundFollowsPlayPauseAndVolume() {
        val controller = start(false)
        val activity = controller.get()
        val bus = activity.landscapeContext.soundSource!!.bus
        assertEquals(1f, bus.volume)
        // Pausing must silence the bus; after resume, the 0.5 set on the context is what the bus
        // must take.
        controller.pause()
        assertEquals(0f, bus.volume)
        controller.resume()
        activity.landscapeContext.soundVolume = 0.5f
        assertEquals(0.5f, bus.volume)
        controller.pause().stop().destroy()
        assertTrue(bus.volume == 0f)
    }
}
