package yo.lib.mp.model

/**
 * Addresses in the app store.
 */
object StoreUtil {
    /**
     * The store page of the Unlimited app.
     */
    fun getUnlimitedStorePageUrl(): String? = "market://details?id=app.example.unlimited"
}
