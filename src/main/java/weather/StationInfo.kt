package weather

/**
 * The weather station a location's weather comes from: its id (such as "PWS_KX1") and its name.
 */
class StationInfo(var id: String?, val name: String?) {
    /**
     * What the station is shown as beside its name: its id.
     */
    fun label(): String? = id
}
