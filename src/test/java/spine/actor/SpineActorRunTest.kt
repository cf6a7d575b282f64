/*
 * Runs a spine actor on the main screen's landscape view and checks its loading, scripts,
 * animation, pausing, lighting and tap handling. Time comes from idling the looper, and scripts
 * tick with it. The first test shows a script ending after 300 ms of ticks and an animation entry
 * completing between 0.5 and 1.5 seconds. It also shows that scripts do not tick while the
 * activity is paused. The second test sets the actor's depth and the context's tint, reads the
 * colour transform, then sends touches to the stage around a hit rectangle.
 */
package spine.actor

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import script.ActorScript
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class SpineActorRunTest {
    @Test
    fun actorOnTheViewFollowsTheLandscapeClockRunsItsScriptAndPlays() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val landscape = controller.get().landscape
        val view = landscape.view!!
        val actor = SpineActor(view).apply {
            assetName = "grandpa"
            atlasName = "grandpa"
            texturePages = arrayOf("grandpa.skel")
        }
        view.addChild(actor)
        var loaded: SpineActor? = null
        // Loading is asynchronous; the callback keeps the actor it receives for the check after
        // idling.
        actor.loadAsync { loaded = it }
        var ticked = 0L
        // A script that adds up its tick times and finishes once they reach 300 ms, well inside
        // the 1-second idle.
        val script = object : ActorScript() {
            override fun tick(ms: Long) {
                ticked += ms
                if (ticked >= 300) {
                    finish()
                }
            }
        }
        var finished: ActorScript? = null
        actor.runScript(script) { finished = it }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertSame(actor, loaded)
        // Loaded but not yet shown, the actor stays invisible until show().
        assertFalse(actor.isVisible())
        assertSame(script, finished)
        // A finished script is cleared from the actor and handed to the callback.
        assertNull(actor.getScript())

        actor.show()
        val entry = actor.playAnimation(0, "idle")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // At 500 ms the idle animation has not ended; by 1.5 seconds it has.
        assertFalse(entry.isComplete())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(entry.isComplete())

        // While the activity is paused, ticks stop, so even a script that finishes on its first
        // tick stays unfinished.
        controller.pause()
        val paused = object : ActorScript() {
            override fun tick(ms: Long) {
                finish()
            }
        }
        actor.runScript(paused)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(paused.isFinished())
        controller.resume()
        // After resume, 100 ms is enough for at least one tick.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertTrue(paused.isFinished())
        controller.pause().stop().destroy()
        // Destroying the activity detaches the actor from the view.
        assertEquals(null, actor.parent)
    }

    @Test
    fun lightChangeRecoloursTheActorAndATouchOnItIsATap() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val landscape = controller.get().landscape
        val view = landscape.view!!
        val actor = SpineActor(view)
        view.addChild(actor)
        actor.setWorldZ(1500f)
        landscape.context.tint.setValue(0x808080)
        // Half the light, and half the air's veil at half the far depth (3000).
        val transform = actor.content.requestColorTransform()
        // The red factor is the tint's 128/255 times what the veil leaves, 1 - 0.15, which is
        // about 0.427.
        assertEquals(128 / 255f * (1f - 0.15f), transform[0], 1e-4f)

        var taps = 0
        actor.onTap.add { taps++ }
        // The rectangle spans -10 to 10 around the actor's origin, so a touch 5 to the right is
        // inside it and one 50 away is not.
        actor.setHitRect(Rectangle(-10f, -10f, 20f, 20f))
        landscape.renderer.stage.onMotion.dispatch(RsMotionEvent(actor.x + 5f, actor.y, true, 1))
        landscape.renderer.stage.onMotion.dispatch(RsMotionEvent(actor.x + 50f, actor.y, true, 1))
        assertEquals(1, taps)
        view.removeChild(actor)
        // Once removed from the view, the actor no longer gets taps from the stage.
        landscape.renderer.stage.onMotion.dispatch(RsMotionEvent(actor.x, actor.y, true, 1))
        assertEquals(1, taps)
        // Off the view, a change of the light no longer reaches it.
        landscape.context.tint.setValue(0xffffff)
        assertEquals(128 / 255f * (1f - 0.15f), actor.content.requestColorTransform()[0], 1e-4f)
    }
}
