// Stand-in for the engine's logging functions (rs.core): prints to standard output, severe messages
// to standard error.
package rs.core

fun log(tag: String, message: String) {
    println("$tag: $message")
}

fun log(message: String) {
    println(message)
}

fun p(message: String) {
    println(message)
}

fun logInfo(message: String) {
    println(message)
}

fun logMessage(tag: String, message: String) {
    println("$tag: $message")
}

fun severe(message: String) {
    System.err.println("SEVERE: $message")
}

/**
 * The stack trace of the current thread, one frame a line.
 */
fun formatStackTrace(): String = Exception().formatStackTrace()

fun Throwable.formatStackTrace(): String = stackTraceToString()
