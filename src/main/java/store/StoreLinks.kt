/*
 * Builds and launches Android intents that send the user to a purchase screen or a store page.
 * When the license manager is not subscription powered, purchase requests become a plain view
 * intent for the unlimited store URL; otherwise PurchaseIntents builds the purchase intent. A
 * launch that finds no handling activity retries with a fixed store page URL. openUrl shows a
 * toast if that retry fails too.
 */
package store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import purchase.PurchaseIntents
import services.Analytics
import log.Log
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreLinks {
    @JvmStatic
    fun createIntent(context: Context, purchaseId: Int): Intent {
        if (!YoModel.licenseManager.isSubscriptionPowered()) {
            return createUnlimitedStoreIntent()
        }
        return createSubscriptionIntent(context, purchaseId)
    }

    fun createSubscriptionIntent(context: Context, purchaseId: Int): Intent {
        return PurchaseIntents.create(context, purchaseId, false, false)
    }

    private fun createUnlimitedStoreIntent(): Intent {
        val intent = Intent("android.intent.action.VIEW")
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context, which
        // openUnlimitedStore and openFreeDownloadPage accept.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse(StoreUtil.getUnlimitedStorePageUrl()))
        return intent
    }

    private fun createStoreIntent(uri: String?): Intent {
        val intent = Intent("android.intent.action.VIEW")
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setData(Uri.parse(uri))
        return intent
    }

    @JvmStatic
    fun openStoreForResult(activity: Activity, purchaseId: Int, requestCode: Int) {
        val intent = createIntent(activity, purchaseId)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Log.error(e)
            val extraIntent = Intent("android.intent.action.VIEW")
            extraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            extraIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.example&referrer=utm_source%3Dexample_free"))
            activity.startActivityForResult(extraIntent, requestCode)
        }
    }

    @JvmStatic
    fun openPurchase(context: Context, unlimitedStore: Boolean) {
        if (!YoModel.licenseManager.isSubscriptionPowered()) {
            openUnlimitedStore(context)
            return
        }
        val intent = PurchaseIntents.create(context, 0, true, unlimitedStore)
        try {
            context.startActivity(intent)
        } catch (e: AndroidRuntimeException) {
            Log.error(e)
        }
    }

    /**
     * Opens the store where the app is bought.
     */
    @JvmStatic
    fun open(activity: Activity) {
        openPurchase(activity, false)
    }

    @JvmStatic
    fun openFreeDownloadPage(context: Context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=app.example&referrer=utm_source%3Dexample_free")
    }

    @JvmStatic
    fun openUnlimitedStore(context: Context) {
        openUrl(context, StoreUtil.getUnlimitedStorePageUrl())
    }

    private fun openUrl(context: Context, uri: String?) {
        val intent = createStoreIntent(uri)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val extraIntent = Intent("android.intent.action.VIEW")
            extraIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            extraIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=app.example&referrer=utm_source%3Dexample_free"))
            try {
                context.startActivity(extraIntent)
            } catch (e2: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }
        // The analytics event is logged after every attempt, including when both launches failed
        // and only the toast was shown.
        Analytics.logEvent("click_open_unlimited_in_store", null)
    }
}
