/*
 * Checks the wallpaper service's engine. onCreate, called by hand with no surface holder, builds a
 * screen whose location config and moment are enabled and whose location change event has
 * listeners. onDestroy then removes those listeners.
 */
package app.wallpaper

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandscapeWallpaperServiceTest {
    @Test
    fun theWallpapersEngineBuildsItsModelEnabledAndDisposesItWhenDestroyed() {
        val service = Robolectric.setupService(LandscapeWallpaperService::class.java)
        val engine = service.onCreateEngine() as LandscapeWallpaperService.LandscapeEngine
        engine.onCreate(null)
        val screen = engine.screen!!
        assertTrue(screen.location.config.enabled && screen.momentModel.moment.isEnabled)
        assertTrue(screen.location.onChange.hasListeners())

        engine.onDestroy()
        assertFalse(screen.location.onChange.hasListeners())
    }
}
