// Stand-in for the engine's logging functions (rs.core): prints to standard output.
package rs.core

fun log(tag: String, message: String) {
    println("$tag: $message")
}
