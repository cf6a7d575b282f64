package village.action

import app.script.ScriptSpineActor

/**
 * A script that drives one village human (grandpa or grandma): the actor it is bound to is a
 * [VillageHumanActor].
 */
open class BaseCommand(name: String) : ScriptSpineActor(name) {

    val human: VillageHumanActor
        get() = actor as VillageHumanActor

    /**
     * Puts the human at once into the standing pose facing [direction] (1 left, 2 right).
     */
    fun setStand(direction: Int) {
        human.setStand(if (direction == 1) 180 else 0)
    }
}
