/*
 * Tests the unlock dialog and the store links it opens. The unlock button starts a view intent for
 * the unlimited store page, carrying the dialog's request code. With activity checks on,
 * openUnlimitedStore falls back to the web store page when only a browser resolves it, and shows a
 * toast when nothing does. Two tests build the dialog under screen qualifiers to check the tablet
 * layout and the hidden image on small landscape screens.
 */
package store

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import yo.activity.MainActivity
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class StoreLinksTest {
    /**
     * The market: page goes to a store app; the https page below is the fallback for when none
     * resolves.
     */
    private val unlimitedPage = "market://details?id=app.example.unlimited"
    private val playPage = "https://play.google.com/store/apps/details?id=app.example&referrer=utm_source%3Dexample_free"

    @Test
    fun theUnlockButtonOpensTheUnlimitedStorePageForTheUnpaidApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 7 is the request code the started activity must carry.
        val dialog = UnlockDialog(activity, 7).buildDialog("Unlimited", "Unlock all landscapes", "Unlock", activity.getDrawable(R.drawable.ic_unlimited))
        dialog.show()

        dialog.findViewById<View>(R.id.unlock_button)!!.performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_VIEW, started.intent.action)
        assertEquals(Uri.parse(unlimitedPage), started.intent.data)
        assertEquals(7, started.requestCode)
    }

    @Test
    fun withoutAStoreAppTheUnlimitedStoreOpensThePlayWebPage() {
        val app = RuntimeEnvironment.getApplication()
        // With activity checks on, the shadow starts only intents that some activity resolves, so
        // the market page cannot start here.
        shadowOf(app).checkActivities(true)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Only the web page resolves, to a browser made up for the test.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(playPage)), browser)

        StoreLinks.openUnlimitedStore(app)

        assertEquals(Uri.parse(playPage), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun withNeitherAStoreNorABrowserAToastSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        // No resolve info is added, so neither the store page nor the web page resolves.
        shadowOf(app).checkActivities(true)

        StoreLinks.openUnlimitedStore(app)

        // Nothing is started, and a toast reports the failure instead.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("No Activity found to open the store", ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletShowsTheTabletLayout() {
        val root = buildDialogView()
        // The tablet layout's root is horizontal, putting its parts side by side.
        assertEquals(LinearLayout.HORIZONTAL, (root as LinearLayout).orientation)
    }

    @Test
    @Config(qualifiers = "small-land")
    fun inLandscapeOnASmallScreenTheImageIsHidden() {
        val image = buildDialogView().findViewById<View>(R.id.unlock_image)!!
        assertEquals(View.GONE, image.visibility)
    }

    /**
     * The root of the dialog's layout.
     */
    private fun buildDialogView(): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = UnlockDialog(activity, 1).buildDialog("Unlimited", "Unlock all landscapes", "Unlock", activity.getDrawable(R.drawable.ic_unlimited))
        dialog.show()
        // The image's parent is taken as the layout's root.
        return dialog.findViewById<View>(R.id.unlock_image)!!.parent as View
    }
}
