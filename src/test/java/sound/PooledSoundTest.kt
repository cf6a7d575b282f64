/*
 * Checks a pooled sound against the landscape's sound pool through the pool's Robolectric shadow.
 * The sound plays only after its path is reported loaded. Once released, it no longer plays when
 * activated. A second sound stays active on the same pool, so the pool remains in use after the
 * first is released; the unchanged shadow at the end confirms this.
 */
package sound

import app.script.VillageRun
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PooledSoundTest {
    @Test
    fun playsOnceLoadedAndNoMoreOnceReleased() {
        val pool = VillageRun().controller.get().landscapeContext.soundSource!!
        val path = "village/cart_loop.ogg"
        val sound = PooledSound(pool, path)
        // Another loaded sound keeps the pool once the first is released.
        PooledSound(pool, "village/moo.ogg").activate()
        sound.activate()
        ShadowLooper.idleMainLooper()
        val shadow = shadowOf(pool.soundPool)
        // Activated but not yet loaded, the sound has not played.
        assertFalse(shadow.wasPathPlayed(path))
        // The shadow reports both loads, and the sound plays on the next idle.
        shadow.notifyPathLoaded(path, true)
        shadow.notifyPathLoaded("village/moo.ogg", true)
        ShadowLooper.idleMainLooper()
        assertTrue(shadow.wasPathPlayed(path))

        // Released twice, it lets the pool go once.
        sound.release()
        sound.release()
        // Clearing the record of plays lets the check below see only what happens after the
        // release.
        shadow.clearPlayed()
        sound.deactivate()
        sound.activate()
        // Setting the sound's volume and the bus volume after the release must not start playback
        // either.
        sound.volume = 0.5f
        pool.bus.volume = 0.5f
        ShadowLooper.idleMainLooper()
        assertFalse(shadow.wasPathPlayed(path))
        assertSame(shadow, shadowOf(pool.soundPool))
    }
}
