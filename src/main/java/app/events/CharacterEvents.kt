package app.events

import app.script.CharacterId

/**
 * The names of the village's events about its human characters.
 */
object CharacterEvents {
    /**
     * The sticky event a character raises while it sits on the bench: "grandpa_bench" or
     * "grandma_bench".
     */
    fun eventNameFor(id: CharacterId): String = id.name.lowercase() + "_bench"
}
