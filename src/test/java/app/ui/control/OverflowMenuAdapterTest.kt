/*
 * Checks, under Robolectric, the adapter that builds the overflow menu's rows. On the main screen,
 * the overflow item opens an alert dialog, and the rows of its list show the menu items. Each
 * item's type picks the row layout and decides which views get bound. A list holding a type-4 item
 * keeps its rows through a relayout, and the ad mark follows the remote config. Most tests call
 * getView directly through the private helper, with no list or dialog; the relayout test puts the
 * adapter in a real ListView instead.
 */
package app.ui.control

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.storage.OverflowMenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class OverflowMenuAdapterTest {
    @Test
    fun theMainScreensMenuOpensTheOverflowMenuWithItsItems() {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // before the overflow item is looked up.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(shadowOf(activity).optionsMenu.findItem(R.id.overflow))

        shadowOf(activity).clickMenuItem(R.id.overflow)
        // The click leaves dialog work queued on the main looper; idling runs it, so the latest
        // alert dialog and its list rows exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        val list = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).listView
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The middle row has no title view, so its mapping yields null; the expected list pins
        // both the order and the count of three rows.
        assertEquals(listOf("Settings", null, "Unlimited"), rows.map { it.findViewById<TextView>(R.id.title)?.text?.toString() })
        assertEquals("Ad", rows[2].findViewById<TextView>(R.id.ad_mark)!!.text.toString())
    }

    @Test
    fun theItemTypePicksTheLayoutAndOnlyTypes0And3And4AreBound() {
        // Type 9 is included to show what a type outside the listed ones gets.
        val views = listOf(0, 1, 2, 3, 4, 9).map { type ->
            getView(OverflowMenuItem(type, "item$type").apply { title = "Item $type" })
        }
        val title = { view: View -> view.findViewById<TextView>(R.id.title)?.text?.toString() }
        // The separator has no title; the Unlimited item's layout has no emoji.
        assertNull(views[1].findViewById(R.id.title))
        assertNotNull(views[3].findViewById(R.id.title))
        assertNull(views[3].findViewById(R.id.emoji))
        // These are positions, not types: positions 0, 2, 4 and 5 hold types 0, 2, 4 and 9, so
        // every layout except the separator and the type-3 one carries an emoji.
        listOf(0, 2, 4, 5).forEach { assertNotNull(views[it].findViewById(R.id.emoji)) }
        // Types 2 and 9 have a title view left empty, so only types 0, 3 and 4 get their title
        // text set.
        assertEquals(listOf("Item 0", null, "", "Item 3", "Item 4", ""), views.map(title))
    }

    @Test
    fun aListWithAType4ItemIsLaidOutAgainAfterAChange() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // One ordinary item and one type-4 item, so the list holds rows of two view types.
        val adapter = OverflowMenuAdapter(activity, listOf(OverflowMenuItem(0, "settings"), OverflowMenuItem(4, "item4")))
        val list = ListView(activity).apply { this.adapter = adapter }
        activity.setContentView(list)
        // Idling lets the list lay out both rows before the change is announced.
        shadowOf(Looper.getMainLooper()).idle()
        // The change sends the rows to the list's recycler, by their view type.
        adapter.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        // Both rows are back after the relayout, and nothing was thrown while the recycled views
        // were reused.
        assertEquals(2, list.childCount)
    }

    @Test
    fun theNotificationItemIsMarkedAsAdvertisingUnlessTheRemoteConfigSaysOtherwise() {
        // Each call builds a fresh activity and a one-item adapter of type 0 with the given id,
        // then reads the row's ad mark text.
        val adMark = { id: String -> getView(OverflowMenuItem(0, id)).findViewById<TextView>(R.id.ad_mark)!!.text.toString() }
        assertEquals("Ad", adMark("notification"))
        assertEquals("", adMark("settings"))
        // The flag lives in the shared remote config, so the finally block resets it and later
        // tests see the default.
        YoModel.remoteConfig.setBoolean("overflow_notification_not_ad", true)
        try {
            assertEquals("", adMark("notification"))
        } finally {
            YoModel.remoteConfig.setBoolean("overflow_notification_not_ad", false)
        }
    }

    /**
     * Asks for row 0 with no view to recycle, so the row's layout is always inflated fresh.
     */
    private fun getView(item: OverflowMenuItem): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return OverflowMenuAdapter(activity, listOf(item)).getView(0, null, FrameLayout(activity))
    }
}
