package debug

/**
 * The debug log.
 */
object DebugLog {
    fun log(message: String) {
        rs.core.log("debug", message)
    }
}
