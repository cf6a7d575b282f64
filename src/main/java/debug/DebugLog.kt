package debug

/**
 * The debug log: a message under its tag, formatted from its arguments.
 */
object DebugLog {
    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) {
        rs.core.log(tag, String.format(format, *args))
    }
}
