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
        assertTrue(screen.model.config.enabled && screen.view.moment.isEnabled)
        assertTrue(screen.model.onChange.hasListeners())

        engine.onDestroy()
        assertFalse(screen.model.onChange.hasListeners())
    }
}
