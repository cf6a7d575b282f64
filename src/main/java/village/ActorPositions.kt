/*
 * Looks up a fixed horizontal offset for the village's grandpa or grandma by comparing the actor
 * with the current arena's characters: grandpa gets -40, grandma gets 33, and any other actor
 * throws IllegalStateException.
 */
package village

import app.script.CharacterId
import app.script.VillageLandscape
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor

class ActorPositions(private val view: LandscapeView) {

    private val village = view.landscape as VillageLandscape

    fun getOffset(actor: Actor) =
        when (actor) {
            arena.grandpa -> offsets.getValue(CharacterId.GRANDPA)
            arena.grandma -> offsets.getValue(CharacterId.GRANDMA)
            else -> throw IllegalStateException("Unexpected actor")
        }

    companion object {
        val offsets = mapOf(
            CharacterId.GRANDPA to -40f,
            CharacterId.GRANDMA to 33f,
        )
    }

    private val arena get() = village.arena

}
