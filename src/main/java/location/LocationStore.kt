package location

import app.locationinfo.LocationInfo

/**
 * The locations the user saved, with their infos by id (cities among them).
 */
object LocationStore {
    private val infos = LinkedHashMap<String, LocationInfo>()

    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    @JvmStatic
    fun getLocationIds(): Set<String> = infos.keys

    @JvmStatic
    fun getLocation(id: String): LocationInfo = infos.getValue(id)

    @JvmStatic
    fun findCityInfo(cityId: String): LocationInfo? = infos[cityId]
}
