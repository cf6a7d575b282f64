package context

/**
 * The state of a landscape's context: whether the context drives the landscape, the season, and
 * the phase of the day (0 midnight, 0.25 sunrise, 0.5 noon, 0.75 sunset); a change of the day's
 * phase is a change of the light.
 */
class ContextState(onLightChange: () -> Unit = {}) {
    private var enabled = true
    val season = Season()
    val dayPhase = ContextValue(0.5, onLightChange)

    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Whether it is night: the day's phase before sunrise (0.25) or after sunset (0.75).
     */
    fun isDark(): Boolean {
        val phase = dayPhase.getValue()
        return phase < 0.25 || phase > 0.75
    }

    /**
     * The season by its id: "spring", "summer", "autumn", "winter" (or the landscape's own).
     */
    class Season {
        private var id = "summer"

        fun getId(): String = id

        fun setId(id: String) {
            this.id = id
        }
    }
}
