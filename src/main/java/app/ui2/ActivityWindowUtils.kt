/*
 * Extension functions on Activity that control keyguard dismissal, showing over the lock screen
 * and turning the screen on, plus opening a URI. Each keyguard or screen toggle uses the newer
 * Activity or KeyguardManager call when the SDK level allows, and the matching window flag
 * otherwise.
 */
package app.ui2

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import log.Log
import i18n.Strings

/**
 * On API 26+, asks KeyguardManager to dismiss the keyguard with no callback; older versions set
 * the window flag instead.
 */
fun Activity.dismissKeyguard() {
    if (Build.VERSION.SDK_INT >= 26) {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

/**
 * Clears only the window flag that the pre-26 path of dismissKeyguard sets.
 */
fun Activity.restoreKeyguard() {
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}

fun Activity.hideWhenLocked() {
    // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions toggle window flags.
    if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(false)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.showWhenLocked() {
    if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(true)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.turnScreenOff() {
    if (Build.VERSION.SDK_INT >= 27) {
        setTurnScreenOn(false)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.turnScreenOn() {
    if (Build.VERSION.SDK_INT >= 27) {
        setTurnScreenOn(true)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

/**
 * Sends an ACTION_VIEW intent in a new task. When no app can handle it, a short translated error
 * toast is shown and the exception is logged instead of thrown.
 */
fun Activity.openUri(uri: Uri) {
    val target: Intent = Intent(Intent.ACTION_VIEW)
    target.setData(uri)
    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(target)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, Strings.translate("Error"), Toast.LENGTH_SHORT).show()
        Log.error(e)
    }
}
