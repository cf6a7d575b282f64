package app.purge

import location.LocationController
import location.LocationManager

/**
 * The app's settings and models, one for the process.
 */
object SettingsHolder {
    val locationController = LocationController(LocationManager())
}
