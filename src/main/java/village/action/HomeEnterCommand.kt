/*
 * Plays the human's home-in clip on track 0 and drives the door from that clip's events. A
 * "door_open" event lifts the human's pseudo-Z above the door and opens it, and "door_close"
 * closes it. An end event (type 3 or 4) resets a door that is not yet idle and then finishes.
 * Finishing marks the human exited and clears pseudo-Z with NaN.
 */
package village.action

import animation.transition.Transition
import app.script.Constants
import app.script.VillageArena
import village.DoorController

class HomeEnterCommand : Transition() {
    private val animName = "newHomeIn"

    public override fun finish() {
        human.exited()
        human.setPseudoZ(Float.NaN)
        super.finish()
    }

    public override fun describe(): String {
        return animName
    }

    public override fun start() {
        // checkNotNull throws when the human has no home clip names set.
        var homeInAnim = checkNotNull(human.getHomeAnimNames()).homeInAnim
        human.playAnimation(0, homeInAnim, false).setListener { _, eventType, _, eventName ->
            when (eventType) {
                3, 4 -> {
                    if (!isFinished()) {
                        if (!doorController.isIdleComplete()) {
                            doorController.reset()
                        }
                        finish()
                    }
                }
                5 -> if (eventName == "door_open") {
                    human.setPseudoZ(Constants.doorPseudoZ + 1.0f)
                    doorController.open()
                } else if (eventName == "door_close") {
                    doorController.close()
                }
            }
        }
    }

    val arena: VillageArena
        get() {
            return human.getArena()
        }
    val doorController: DoorController
        get() = arena.getDoorController()

    val human: VillageHumanActor
        get() = stage.actor as VillageHumanActor
}
