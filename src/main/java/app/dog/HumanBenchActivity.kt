package app.dog

import app.animal.TargetAnimalScript
import app.bench.BenchLayout
import app.core.ActorScript
import app.events.CharacterEvents
import app.level.Levels.LevelId
import app.script.CharacterId
import app.script.Target

/**
 * Sit with other human on the bench...
 */
class HumanBenchActivity(private val human: CharacterId, private val script: DogActor2) :
    TargetAnimalScript(LevelId.BENCH) {
    init {
        priority = 34
        distance = 50f
        // The range ends 18 units past the human's seat.
        xRange = arrayOf(0f, seatX(human))
        direction2 = 1
        steps = arrayOf(Target.Step(1))
        fixedLevel = true
        adjustDirection = true
    }

    private fun seatX(human: CharacterId): Float {
        // getValue throws if the human has no seat entry in the layout.
        return BenchLayout.humanSeatX.getValue(human) + 18
    }

    override fun isConditionMet(): Boolean {
        // The activity stays valid only while that human's bench flag is set.
        return script.eventBus.hasFlag(CharacterEvents.eventNameFor(human))
    }

    override fun createView(): ActorScript {
        return HumanInteractionScript(human)
    }

    companion object
}
