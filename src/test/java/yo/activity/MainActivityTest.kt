/*
 * Sets up the main activity and checks four things: its GL view, that its landscape plays, that a
 * cloud moves only while the activity is resumed, and that destroying it disposes the app. Cloud
 * motion is measured as the cloud's x before and after two seconds of main-looper time. Pausing
 * must stop the x exactly.
 */
package yo.activity

import android.view.ViewGroup
import app.gl.LandscapeGlView
import app.landscape.MainLandscape
import clouds.CloudPart
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndPlaysTheSelectedLandscapeOnTheViewsClock() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The first child of the content view is the activity's own layout, and the GL view must
        // be that layout's first child.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(content.getChildAt(0) is LandscapeGlView)
        val landscape = activity.landscape as MainLandscape
        assertTrue(landscape.isPlay)

        // single() fails unless the root's first child holds exactly one CloudPart.
        val cloud = landscape.view!!.root.children[0].children.filterIsInstance<CloudPart>().single().cloud
        val x = cloud.x
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(cloud.x > x)

        controller.pause()
        assertFalse(landscape.isPlay)
        val pausedX = cloud.x
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // An exact match: paused, the cloud may not move at all.
        assertEquals(pausedX, cloud.x)
        controller.stop().destroy()
        assertTrue(activity.app.isDisposed)
    }
}
