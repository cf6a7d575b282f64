package location

import app.navigation.Navigator
import java.util.concurrent.atomic.AtomicReference

/**
 * The location the main screen shows (starting at home), the locations the app knows, and the
 * navigator that switches it.
 */
class LocationController(val locationManager: LocationManager) {
    @JvmField
    val locationRef = AtomicReference(Location(locationManager, "main").apply {
        select(LocationManager.HOME)
        apply()
    })
    val navigator = Navigator(locationRef.get())
}
