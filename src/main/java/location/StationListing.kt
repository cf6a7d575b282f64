package location

/**
 * The station locations as the station store takes them.
 */
object StationListing {
    /**
     * A location's JSON (data) by its server id.
     */
    class Entry(val serverId: ServerId, val data: String)
}
