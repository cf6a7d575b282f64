package village.cat

import animation.transition.SetModeCommand
import app.animal.AnimalPose
import app.animal.GoTargetActivity
import app.milking.KnittingActivity
import app.script.ActivityResult
import app.walk.WalkLevel
import util.RandomUtil
import wander.first.WanderFirstTask
import wander.second.WanderSecondTask
import kotlin.random.Random

class CatWanderBehavior : CatActorBase() {
    private var wanderChance = 0.5f
    private var interactionEnabled = true

    init {
        // The cat wanders task after task until a think chooses to stop (endPlanning).
        setRepeating(true)
    }

    private fun startFirstTask() {
        addScript(WanderFirstTask())
    }

    private fun startSecondTask() {
        addScript(WanderSecondTask())
    }

    fun setInteractionEnabled(value: Boolean) {
        interactionEnabled = value
    }

    override fun handleActivity(activityId: String): ActivityResult {
        // Grandma's knitting: the cat leaves what it does for its place on the bench by her, as the
        // dog goes to its scenes; its walk to a scene keeps to its level, so it is on the bench's.
        // It comes running (she waits only ten knitting loops for it), and walks again after.
        if (activityId == "activity_knit" && !cat.hasActivity()) {
            val knitting = arena.grandma.pairScene as KnittingActivity
            cat.setGoingActivity(activityId)
            scriptControllerInstance.clear()
            cat.currentLevelId = WalkLevel.LevelId.BENCH
            addScript(GoTargetActivity(knitting.SitOnBenchTask()).also { it.motion = "run" })
            add(SetModeCommand("walk"))
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    /**
     * Exactly one of the two wander tasks is queued, each with equal weight, before the random
     * check that may start the script.
     */
    override fun onThinkStart() {
        RandomUtil.runWeighted(
            0.5f to {
                startFirstTask()
            },
            0.5f to {
                startSecondTask()
            }
        )
        if (Random.Default.nextFloat() < wanderChance) {
            this.endPlanning()
            return
        }
    }

    override fun onIdle() {
        // An interaction is offered only while standing, enabled, and with a 50% chance per idle.
        if (interactionEnabled && this.cat.currentPose == AnimalPose.STAND && Random.nextFloat() < 0.5f) {
            addScript(Human())
        }
    }
}
