package location

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import platform.Platform
import rs.core.json.JsonUtil

/**
 * The locations of the station store (each one's info by its server id): load() reads them, a changed
 * info takes its changes with apply(), and save() writes the applied ones back.
 */
object LocationRegistry {
    private val infos = LinkedHashMap<String, Info>()

    fun all(): Map<String, Info> = infos

    fun load() {
        infos.clear()
        for ((id, json) in Platform.instance.locations().stations().all()) {
            infos[id] = Info(JsonUtil.parseObject(json))
        }
    }

    fun save() {
        val stations = Platform.instance.locations().stations()
        stations.transaction {
            for ((id, info) in infos) {
                if (info.isSavePending) {
                    stations.put(ServerId(id), JsonUtil.stringify(info.json))
                    info.isSavePending = false
                }
            }
        }
    }

    /**
     * A location's info, from its JSON: its name, its weather station, and its settings (the provider
     * of each kind of weather, e.g. "current").
     */
    class Info(json: JsonObject) {
        var json = json
            private set
        internal var isSavePending = false
        val name: String? = JsonUtil.findString(json, "name")
        val station: Station? = JsonUtil.findObject(json, "station")?.let { Station(JsonUtil.findString(it, "id")) }
        private val state = State()

        fun getSetting(key: String): String? = JsonUtil.findString(JsonUtil.findObject(json, "settings"), key)

        fun getState(): State = state

        /**
         * Takes the changes (the station's id) into its JSON, for the registry to save.
         */
        fun apply() {
            if (!state.isChanged) {
                return
            }
            val station = JsonObject(JsonUtil.findObject(json, "station")!! + ("id" to JsonPrimitive(station!!.id)))
            json = JsonObject(json + ("station" to station))
            state.setChanged(false)
            isSavePending = true
        }
    }

    class Station(private var stationId: String?) {
        val id: String?
            get() = stationId

        fun setId(id: String?) {
            stationId = id
        }
    }

    class State {
        private var changed = false
        val isChanged: Boolean
            get() = changed

        fun setChanged(changed: Boolean) {
            this.changed = changed
        }
    }
}
