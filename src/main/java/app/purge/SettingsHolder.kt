package app.purge

import location.LocationController
import location.LocationManager
import settings.Settings

/**
 * The app's settings and models, one for the process.
 */
object SettingsHolder {
    val locationController = LocationController(LocationManager())

    /**
     * Whether the host's settings have loaded; the app sets it once they have.
     */
    var isHostLoaded = false

    val instance: SettingsHolder
        get() = this

    private val settings = Settings()

    fun settings(): Settings = settings
}
