package app.hero

import app.cattle.CattleGrazing
import text.IndexedNames
import spine.actor.ActorAnimationRequest
import common.FloatRange

/**
 * Grazing for the horse using the head eat animations, four indexed names per set.
 */
class HorseGrazeScene : CattleGrazing("horse_graze") {

    init {
        grazeHeadEatAnims = eatTracks
        grazeHeadEatUpAnims = eatUpTracks
    }

    override fun onStop() {
        // Clears the request started in onStart so the walk animation does not linger.
        actor.play(null)
    }

    override fun onStart() {
        if (!actor.isActivityFinished) {
            actor.show()
        }
        val request = ActorAnimationRequest().apply {
            this.animationName = "graze/walk"
            this.mixDuration = 0.2f
            // The bounds scale with the projector so the walk range matches the actor's size.
            this.leftBounds = FloatRange(actor.projectorScale * 186.1f)
            this.rightBounds = FloatRange(actor.projectorScale * 224.0f, actor.projectorScale * 193.0f)
        }
        actor.play(request)
    }

    companion object {
        private val eatTracks: Array<String> = IndexedNames.generate("graze/tracks/head/eat_", 4, 1)
        private val eatUpTracks: Array<String> = IndexedNames.generate("graze/tracks/head/eat_up_", 4, 1)
    }
}
