/*
 * Builds an alert dialog that offers to unlock a feature and sends taps on its image or button to
 * a store screen. Callers can set an unlock callback and a dismiss callback. The unlock callback
 * fires just before the store is launched, and the dismiss callback fires when the dialog closes.
 * closeOnDismiss starts true and nothing shown changes it, so each dismissal clears both
 * callbacks; they must be set again before the instance is reused.
 */
package store

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import yo.app.R
import callback.Callback
import settings.AppSettings
import shared.StoreFlags
import shared.Trace
import ui.ViewUtils

class UnlockDialog(private val activity: Activity, private val requestCode: Int) {
    private var dismissCallback: Callback? = null
    private var unlockCallback: Callback? = null
    private var closeOnDismiss = true

    fun buildDialog(title: CharSequence, message: CharSequence, buttonText: CharSequence, imageDrawable: Drawable? = null): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        val inflater = LayoutInflater.from(activity)
        val layoutRes = if (AppSettings.isTablet()) R.layout.unlock_dialog_tablet else R.layout.unlock_dialog
        val dialogView = inflater.inflate(layoutRes, null as ViewGroup?, false)
        // The image shows only when a drawable is given, and never in landscape on a small screen.
        // The click listener is attached only when a drawable exists.
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val imageView = dialogView.findViewById<ImageView>(R.id.unlock_image)
        var visible = imageDrawable != null
        if (!isPortrait && AppSettings.hasSmallScreen()) {
            visible = false
        }
        ViewUtils.setVisible(imageView, visible)
        if (imageDrawable != null) {
            imageView.setImageDrawable(imageDrawable)
            imageView.setOnClickListener { onImageClicked(it) }
        }
        val unlockButton = dialogView.findViewById<Button>(R.id.unlock_button)
        unlockButton.setText(buttonText)
        unlockButton.setOnClickListener { onUnlockClicked(it) }
        dialogView.findViewById<TextView>(R.id.unlock_title).text = title
        dialogView.findViewById<TextView>(R.id.unlock_message).text = message
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setOnDismissListener { onDismissed(it) }
        return dialog
    }

    /**
     * Image and button taps behave alike: the unlock callback runs first, then the store opens.
     * The callbacks are kept, so repeated taps fire them again.
     */
    private fun onImageClicked(view: View) {
        Trace.log("UnlockDialog", "image clicked")
        unlockCallback?.invoke()
        launchUnlock()
    }

    private fun onUnlockClicked(view: View) {
        Trace.log("UnlockDialog", "unlock button clicked")
        unlockCallback?.invoke()
        launchUnlock()
    }

    private fun onDismissed(dialog: DialogInterface) {
        Trace.log("UnlockDialog", "dismiss")
        dismissCallback?.invoke()
        // Clearing happens after the dismiss callback has run, so that callback still fires for
        // this dismissal.
        if (closeOnDismiss) {
            clearCallbacks()
        }
    }

    fun clearCallbacks() {
        dismissCallback = null
        unlockCallback = null
    }

    private fun launchUnlock() {
        // With useUnlimitedStore the unlimited store page opens with no result. Otherwise the
        // store opens for a result, which reaches the activity under requestCode.
        if (StoreFlags.useUnlimitedStore) {
            StoreLinks.openUnlimitedStore(activity)
        } else {
            StoreLinks.openStoreForResult(activity, 1, requestCode)
        }
    }

    fun setDismissCallback(value: Callback?) {
        dismissCallback = value
    }

    fun setUnlockCallback(value: Callback?) {
        unlockCallback = value
    }
}
