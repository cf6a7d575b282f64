/*
 * Moves the cat from its current pose to a target pose through a chain of pose-change animations.
 * It relies on the AnimalPose order STAND, SIT, LIE, LIE_BACK. The chain is inserted at the front
 * of the stage's script queue, and the transition then finishes at once, so the queued steps run
 * next. The last step records the new pose.
 */
package village.cat

import animation.transition.CallbackTransition
import animation.transition.Transition
import animation.transition.IdleTask
import app.animal.AnimalPose

class ChangePoseBehavior(private val targetPose: AnimalPose) : Transition() {

    override fun describe(): String {
        return "CatChangePose"
    }

    /**
     * For example, STAND to LIE_BACK queues stand_to_sit, then sit_to_rest (currentPose becomes
     * LIE), then rest_to_back, then the callback.
     */
    override fun start() {
        val startPose = cat.currentPose
        /**
         * Generate transition sequence based on current pose and new pose
         */
        if (startPose == targetPose) {
            // When the pose already matches, nothing is queued and the pose is left as it is.
            finish()
            return
        }

        val transitionSequence: MutableList<Transition> = ArrayList()
        var currentPose = startPose
        if (startPose < targetPose) {
            if (currentPose == AnimalPose.STAND) {
                transitionSequence.add(IdleTask("pose_change/stand_to_sit"))
            }

            // currentPose stays STAND after stand_to_sit, and that still passes the <= SIT test.
            if (currentPose <= AnimalPose.SIT && targetPose >= AnimalPose.LIE) {
                transitionSequence.add(IdleTask("pose_change/sit_to_rest"))
                currentPose = AnimalPose.LIE
            }

            if (currentPose == AnimalPose.LIE && targetPose == AnimalPose.LIE_BACK) {
                transitionSequence.add(IdleTask("pose_change/rest_to_back"))
            }
        } else if (startPose > targetPose) {
            if (currentPose == AnimalPose.LIE_BACK && targetPose <= AnimalPose.LIE) {
                transitionSequence.add(IdleTask("pose_change/back_to_rest"))
                currentPose = AnimalPose.LIE
            }

            if (currentPose == AnimalPose.LIE && targetPose <= AnimalPose.SIT) {
                transitionSequence.add(IdleTask("pose_change/rest_to_sit"))
            }

            // For LIE_BACK to STAND, currentPose is LIE at this point, and LIE is >= SIT, so
            // sit_to_stand is still added after rest_to_sit.
            if (currentPose >= AnimalPose.SIT && targetPose == AnimalPose.STAND) {
                transitionSequence.add(IdleTask("pose_change/sit_to_stand"))
            }
        }

        // The pose is set only after the animations ahead of it have played.
        transitionSequence.add(CallbackTransition {
            cat.currentPose = targetPose
        })

        // Index 0 puts the chain ahead of anything already queued.
        stage.scriptControllerInstance.insertAll(0, transitionSequence)
        finish()
    }

    val cat: Cat
        get() = stage.actor as Cat
}
