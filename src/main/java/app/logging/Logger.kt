/*
 * Forwards messages to the core log: log under the tag "app", info and debug under the caller's
 * tag.
 */
package app.logging

import rs.core.log as writeLog

/**
 * Tagged log lines.
 */
object Logger {
    @JvmStatic
    fun log(message: String) {
        writeLog("app", message)
    }

    @JvmStatic
    fun info(tag: String, message: String) {
        writeLog(tag, message)
    }

    fun debug(tag: String, message: String) {
        writeLog(tag, message)
    }
}
