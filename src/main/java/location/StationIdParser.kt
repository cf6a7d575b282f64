package location

/**
 * Reads a server id as the old settings give it.
 */
object StationIdParser {
    /**
     * The server id, null when there is none (no text, or a blank one).
     */
    fun parse(id: String?): ServerId? = if (id.isNullOrBlank()) null else ServerId(id)
}
