package location

import app.locationinfo.LocationInfo
import app.purge.SettingsHolder

/**
 * The locations the user saved, with their infos by id (cities among them): those the app knows, in
 * its LocationManager.
 */
object LocationStore {
    private val locationManager: LocationManager
        get() = SettingsHolder.model.locationManager

    @JvmStatic
    fun getLocationIds(): Set<String> = locationManager.ids

    @JvmStatic
    fun getLocation(id: String): LocationInfo = checkNotNull(locationManager.getInfo(id))

    @JvmStatic
    fun findCityInfo(cityId: String): LocationInfo? = locationManager.getInfo(cityId)
}
