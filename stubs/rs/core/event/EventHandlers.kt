// Stand-in for the engine's listener helpers (rs.core.event).
package rs.core.event

object EventHandlers {
    /**
     * A listener that hands each value to the function.
     */
    fun <T> of(handler: (T) -> Unit): EventListener<T> = EventListener { handler(it) }
}
