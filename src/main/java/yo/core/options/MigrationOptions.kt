/*
 * Each getter and setter goes through get and set, which read or rewrite the "migration" object in
 * the settings' storage on every call; no flag is cached here.
 */
package yo.core.options

import app.purge.SettingsHolder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * Which of the one-time migrations have run, kept in the settings' "migration" object.
 */
object MigrationOptions {
    private const val LEGACY_DATA_IMPORTED = "legacyDataImported"
    private const val AERIS_PREFIXES_FIXED = "aerisPrefixesFixed"

    fun isLegacyDataImported(): Boolean = get(LEGACY_DATA_IMPORTED)

    fun setLegacyDataImported(value: Boolean) {
        set(LEGACY_DATA_IMPORTED, value)
    }

    fun isAerisPrefixesFixed(): Boolean = get(AERIS_PREFIXES_FIXED)

    fun setAerisPrefixesFixed(value: Boolean) {
        set(AERIS_PREFIXES_FIXED, value)
    }

    private val storage
        get() = SettingsHolder.instance.settings().storage

    /**
     * False when there is no "migration" object or it lacks the key.
     */
    private fun get(key: String): Boolean =
        (storage.json["migration"] as? JsonObject)?.get(key)?.jsonPrimitive?.boolean ?: false

    private fun set(key: String, value: Boolean) {
        // JsonObject is read-only, so the flags are copied with only this key replaced, and a new
        // top-level object, keeping every other key, is assigned back.
        val options = (storage.json["migration"] as? JsonObject).orEmpty() + (key to JsonPrimitive(value))
        storage.json = JsonObject(storage.json + ("migration" to JsonObject(options)))
    }
}
