// Stand-in for the engine's JSON helpers (rs.core.json), over kotlinx.serialization's JSON tree.
package rs.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object JsonUtil {
    /**
     * The value under key when json is an object that has it, otherwise null.
     */
    fun findElement(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    fun findObject(json: JsonElement?, key: String): JsonObject? = findElement(json, key) as? JsonObject

    fun findArray(json: JsonElement?, key: String): JsonArray? = findElement(json, key) as? JsonArray

    fun findString(json: JsonElement?, key: String): String? = (findElement(json, key) as? JsonPrimitive)?.contentOrNull

    /**
     * The JSON text of json; no element gives "null".
     */
    fun stringify(json: JsonElement?): String = (json ?: JsonNull).toString()

    fun parseObject(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    fun putObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject?) {
        map[key] = value ?: JsonNull
    }
}

fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
    map[key] = JsonPrimitive(value)
}

fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
    map[key] = JsonPrimitive(value)
}

fun getFloat(json: JsonObject, key: String): Float = json.getValue(key).jsonPrimitive.float

fun getString(json: JsonObject, key: String): String? = json[key]?.jsonPrimitive?.contentOrNull
