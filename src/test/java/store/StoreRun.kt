/*
 * A printing run rather than a check: it writes what the overflow menu and the unlock dialog show
 * to standard output, for a reader to compare by eye.
 */
package store

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R

/**
 * Runs the main screen under Robolectric, opens its overflow menu and prints the items, then shows
 * the unlock dialog as a premium-gated screen would, clicks its button and prints the intent that
 * opens the store; asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StoreRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(activity).clickMenuItem(R.id.overflow)
        // The dialog is built on the main looper, so the looper is idled before the dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        println("overflow menu:")
        val list = menu.listView
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Rows with no title view, such as the separator, print as a dashed line.
            val title = row.findViewById<TextView>(R.id.title)?.text ?: "----"
            // An empty ad mark prints nothing; a non-empty one is added in brackets.
            val adMark = row.findViewById<TextView>(R.id.ad_mark)?.text?.takeIf { it.isNotEmpty() }?.let { " [$it]" } ?: ""
            println("  $title$adMark")
        }
        // Dismissed before the unlock dialog is built.
        menu.dismiss()

        val dialog = UnlockDialog(activity, 1).buildDialog("Unlimited", "Unlock all landscapes", "Unlock", activity.getDrawable(R.drawable.ic_unlimited))
        dialog.show()
        println("unlock dialog: ${dialog.findViewById<TextView>(R.id.unlock_title)!!.text}, button \"${dialog.findViewById<TextView>(R.id.unlock_button)!!.text}\"")
        dialog.findViewById<View>(R.id.unlock_button)!!.performClick()
        // The button starts its intent for result, so the intent is read from the activity's
        // shadow.
        val started = shadowOf(activity).nextStartedActivityForResult
        println("started for result ${started.requestCode}: ${started.intent.action} ${started.intent.data}")
        // Takes the activity through the rest of its lifecycle so it is torn down.
        controller.pause().stop().destroy()
    }
}
