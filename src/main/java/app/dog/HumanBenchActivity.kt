/*
 * Describes a bench destination beside a given human. It is enabled only while the event bus
 * carries the flag that CharacterEvents.eventNameFor gives for that human, and it hands the dog a
 * HumanInteractionScript for that human on arrival.
 */
package app.dog

import app.animal.TargetAnimalScript
import app.events.CharacterEvents
import app.script.CharacterId
import app.script.Target
import app.walk.WalkLevel.LevelId
import script.ActorScript
import village.ActorPositions

/**
 * Sit with other human on the bench...
 */
class HumanBenchActivity(private val human: CharacterId, private val script: ScriptDog) :
    TargetAnimalScript(LevelId.BENCH) {
    init {
        priority = 34
        distance = 50f
        xRange = arrayOf(0f, seatX(human))
        direction = 1
        segments = arrayOf(Target.Segment(1))
        fixedLevel = true
        adjustDirection = true
    }

    /**
     * The seat x is the human's entry in ActorPositions.offsets plus 18; getValue throws if the
     * human has no entry.
     */
    private fun seatX(human: CharacterId): Float {
        return ActorPositions.offsets.getValue(human) + 18
    }

    override fun checkEnabled(): Boolean {
        return script.eventBus.hasFlag(CharacterEvents.eventNameFor(human))
    }

    override fun createScript(): ActorScript {
        return HumanInteractionScript(human)
    }

    companion object
}
