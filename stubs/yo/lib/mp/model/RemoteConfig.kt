// Stands in for the remote config server: no server answers here, so every flag is off unless a
// test sets it.
package yo.lib.mp.model

class RemoteConfig {
    private val flags = HashMap<String, Boolean>()

    fun getBoolean(key: String): Boolean = flags[key] ?: false

    fun setBoolean(key: String, value: Boolean) {
        flags[key] = value
    }
}
