package app.locationinfo

import weather.StationInfo

/**
 * What is known of a location: its id, its name and the weather station its weather comes from (null
 * without one).
 */
class LocationInfo(val id: String, val name: String, val station: StationInfo? = null)
