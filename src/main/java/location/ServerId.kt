package location

/**
 * A location's id on the weather server.
 */
data class ServerId(val value: String)
