/*
 * Checks the landscape view on the main screen. It sits on its renderer's stage, and its projector
 * maps a ground point to the screen and back. Points at or above the horizon are clamped to the
 * projector's farthest depth. Destroying the activity detaches the view.
 */
package landscape

import geom.Vector2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class LandscapeViewTest {
    @Test
    fun viewIsOnItsRenderersStageAndItsProjectorFindsGroundPointsBack() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val landscape = controller.get().landscape
        val view = landscape.view!!
        assertSame(landscape.renderer.stage, view.getStage())

        val projector = view.getProjection()
        val screen = projector.project(Vector2(-120f, 800f))
        // The point's screen y is the horizon plus the eye height times the scale at its depth of
        // 800.
        assertEquals(view.horizonY + projector.eyeHeight * projector.getScale(800f), screen.y, 1e-3f)
        // Unprojecting the screen point must give the ground point back to within 0.01.
        val ground = projector.unproject(screen)
        assertEquals(-120f, ground.x, 1e-2f)
        assertEquals(800f, ground.y, 1e-2f)
        // At the horizon and above it the ground is as far as it goes.
        assertEquals(projector.maxZ, projector.project(view.horizonY - 10f))

        controller.pause().stop().destroy()
        // Destroying the activity removes the view from its parent.
        assertNull(view.parent)
    }
}
