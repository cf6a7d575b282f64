/*
 * Sends SkyEraser messages under one tag while enabled is true, formatting them with the US
 * locale. logRaw goes to the core logger, and logInfo goes to the diagnostic log. Exceptions go to
 * the diagnostic log whatever the switch says.
 */
package app.log

import diagnostics.DiagnosticLog
import java.util.Locale
import rs.core.logMessage

object SkyEraserLog {
    /** Global master switch for SkyEraser diagnostic logging. */
    @JvmField
    var enabled: Boolean = true

    @JvmStatic
    fun logRaw(source: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        // Formatting runs only when args are given, so a bare message containing % passes through
        // as is.
        val text = if (args.isNotEmpty()) String.format(Locale.US, message, *args) else message
        logMessage("AuthorLandscape.SkyEraser", "[$source]: $text")
    }

    @JvmStatic
    fun logInfo(source: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        val text = if (args.isNotEmpty()) String.format(Locale.US, message, *args) else message
        DiagnosticLog.log("AuthorLandscape.SkyEraser", "[$source]: $text")
    }

    @JvmStatic
    fun logError(e: Throwable) {
        DiagnosticLog.logException(e)
    }

    @JvmStatic
    fun logFormatted(source: String?, message: String, vararg args: Any?) {
        if (!enabled) return
        val text = if (args.isNotEmpty()) String.format(Locale.US, message, *args) else message
        // The text is already formatted and is passed with no args, so logRaw adds a second
        // bracketed prefix but does not format again.
        logRaw("AuthorLandscape.SkyEraser", "[$source]: $text")
    }
}
