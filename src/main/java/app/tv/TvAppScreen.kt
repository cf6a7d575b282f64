package app.tv

import android.view.View
import app.main.AndroidAppBase
import app.permission.PermissionCallback
import app.purge.SettingsHolder
import store.StoreLinks
import yo.tv.GlobalView
import yo.tv.TvFragment

/**
 * Binds the app base to a TvFragment: permission requests and the start-screen choice go to that
 * fragment, and its destruction is relayed as hostSignal.
 */
class TvAppScreen(
    fragment: TvFragment,
    androidView: View
) : AndroidAppBase(fragment.requireActivity(), androidView, "tvApp") {
    /**
     * Kept in a field so dispose can remove the very same lambda it added.
     */
    private val onDestroyCallback: () -> Unit = { hostSignal.dispatch() }

    init {
        attachFragment(fragment)
        fragment.destroySignal.add(this.onDestroyCallback)
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (hostFragment as TvFragment).requestPermissions(permissions, callback)
    }

    override fun showStartScreen() {
        val fragment = hostFragment as TvFragment
        val globalView: GlobalView = fragment.globalView
        val location = SettingsHolder.model.locationManager.selectedId
        // With no selected location, the view shows its no-location state instead of the ready
        // one.
        if (location == null) {
            globalView.onNoLocation()
        } else {
            globalView.onLocationReady()
        }
    }

    override fun dispose() {
        (hostFragment as TvFragment).destroySignal.remove(this.onDestroyCallback)
        super.dispose()
    }

    override fun openPurchase(purchaseId: Int) {
        val activity = hostFragment.requireActivity()
        StoreLinks.open(activity)
    }
}
