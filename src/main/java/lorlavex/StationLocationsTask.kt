package lorlavex

import common.TaskGroups
import helpers.JsonHelper
import kotlinx.serialization.json.JsonObject
import location.StationIdParser
import location.StationListing
import platform.Platform
import rs.core.json.JsonUtil
import rs.core.task.ConditionalTask
import store.StationManager
import transaction.Transaction

/**
 * Imports the "locations.location" array into the station store, keyed by parsed server id.
 */
class StationLocationsTask(private val json: JsonObject?) : ConditionalTask(TaskGroups.default()) {

    private fun importStationLocations() {
        val station_locations_json = JsonUtil.findObject(json, "locations")
        if (station_locations_json == null) return
        val station_location_json = JsonUtil.findArray(station_locations_json, "location")
        if (station_location_json == null) return


        val entries = mutableListOf<StationListing.Entry>()
        for (each in station_location_json) {
            val json2 = JsonHelper.asObject(each)
            val json3 = JsonUtil.findObject(json2, "server")
            val serverId = StationIdParser.parse(JsonUtil.findString(json3, "id"))
            // Entries whose server id does not parse are dropped. The full entry JSON is stored,
            // not only the server part.
            if (serverId != null) {
                entries.add(StationListing.Entry(serverId, JsonUtil.stringify(json2)))
            }
        }

        val store = Platform.instance.locations().stations()
        store.transaction { saveStationLocations(entries, store, this) }
    }

    /**
     * Same lookup path as the import, so the run has an array to work with.
     */
    override fun doNeed(): Boolean {
        if(json == null) return false
        val station_locations_json = JsonUtil.findObject(json, "locations")
        if(station_locations_json == null) return false
        val station_location_json = JsonUtil.findArray(station_locations_json, "location")
        if(station_location_json == null) return false
        return true
    }

    override fun doRun() {
        importStationLocations()
    }
    companion object {
        private fun saveStationLocations(entries: List<StationListing.Entry>, store:StationManager, transaction: Transaction) {
            for(e in entries){
                store.put(e.serverId, e.data)
            }
        }
    }
}
