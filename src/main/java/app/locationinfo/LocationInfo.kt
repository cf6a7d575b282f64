package app.locationinfo

/**
 * What is known of a location: its id and its name.
 */
class LocationInfo(val id: String, val name: String)
