// Stands in for the licence and billing service (the store's subscriptions and the Unlimited
// licence): nothing is bought here, so the app is unpaid and not subscription-powered.
package yo.lib.mp.model

class LicenseManager {
    fun isSubscriptionPowered(): Boolean = false

    fun isUnlimited(): Boolean = false
}
