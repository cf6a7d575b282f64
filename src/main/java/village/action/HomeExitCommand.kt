package village.action

import animation.transition.Transition
import app.script.Constants
import app.script.VillageArena
import app.nav.MovePath
import village.DoorController

class HomeExitCommand : Transition() {
    private val animName = "newHomeOut"

    val nav: MovePath
        get() {
            return arena.getNav()
        }

    public override fun finish() {
        // NaN clears the door pseudo depth set in start.
        human.setPseudoZ(Float.NaN)
        super.finish()
    }

    public override fun describe(): String {
        return animName
    }

    public override fun start() {
        // The human starts at the x of path node 2, at the door's z, facing direction 2, and drawn
        // in front of the door.
        val p = nav.getNode(2).position
        human.setDirection(2)
        human.setWorldX(p.data[0])
        human.setWorldZ(Constants.doorWorldZ)
        human.setPseudoZ(Constants.doorPseudoZ + 1.0f)
        // Coming out of the house spawns the human, as a scene's spawn does.
        if (!human.isActive) human.show()
        human.setVisible(true)
        // Without home clips set on the human, the scene (or the human) gives the pair of clips,
        // and the door plays its own clip of the pair instead of following the door events.
        val pair = if (human.getHomeAnimNames() == null) homeOutPair() else null
        var homeOutAnim = pair?.first ?: checkNotNull(human.getHomeAnimNames()).homeOutAnim
        if (pair != null) {
            doorController.playAnimation(pair.second, 1f)
        }
        human.playAnimation(0, homeOutAnim, false).setListener { _, eventType, _, eventName ->
            when (eventType) {
                3, 4 -> {
                    // As on entering, the isFinished guard keeps a second end event from calling
                    // finish.
                    if (isFinished()) return@setListener
                    if (!doorController.isIdleComplete()) {
                        doorController.reset()
                    }
                    finish()
                }
                5 -> if (eventName == "door_open") {
                    // Visibility is set again on door open in case it was cleared after start.
                    human.setVisible(true)
                    if (pair == null) doorController.open()
                } else if (eventName == "door_close" && pair == null) {
                    doorController.close()
                }
            }
        }
    }

    private fun homeOutPair(): Pair<String, String> =
        checkNotNull((stage as? ActorUtil)?.homeOutTransition(1) ?: human.createAnimTrack(1)) {
            "No home-out clips for " + human.name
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
