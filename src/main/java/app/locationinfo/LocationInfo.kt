package app.locationinfo

import location.ServerInfo

/**
 * What is known of a location: its id and its name, what the server told of it, and the landscape
 * chosen for it (null: none).
 */
class LocationInfo(val id: String, val name: String) {
    val info = ServerInfo()

    var landscapeId: String? = null
}
