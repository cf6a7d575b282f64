// Stands in for the store's billing (purchase) screen: the intent names it by an action that no
// activity here handles.
package purchase

import android.content.Context
import android.content.Intent

object PurchaseIntents {
    const val ACTION_PURCHASE = "purchase.PURCHASE"

    fun create(context: Context, purchaseId: Int, showAll: Boolean, unlimitedStore: Boolean): Intent =
        Intent(ACTION_PURCHASE)
            .putExtra("purchaseId", purchaseId)
            .putExtra("showAll", showAll)
            .putExtra("unlimitedStore", unlimitedStore)
}
