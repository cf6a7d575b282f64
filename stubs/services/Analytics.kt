// Stands in for the analytics service: events are only written to the log.
package services

import rs.core.log

object Analytics {
    fun logEvent(name: String, params: Map<String, String>?) {
        log("Analytics", if (params == null) name else "$name $params")
    }
}
