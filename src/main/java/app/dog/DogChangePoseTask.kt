/*
 * Turns a pose change into a chain of pose_change clips: start() walks a local pose through
 * intermediate poses, adding one IdleTask per step, and then adds a callback that records the
 * target pose on the dog. The chain goes to the front of the stage's script controller and this
 * task finishes at once, so the clips play as the next steps.
 */
package app.dog

import animation.transition.CallbackTransition
import animation.transition.IdleTask
import animation.transition.Transition
import app.animal.AnimalPose

class DogChangePoseTask(private val targetPose: AnimalPose) : Transition() {
    /**
     * The cast throws if this task runs on a stage whose actor is not a DogActor.
     */
    val dog: DogActor
        get() = stage.actor as DogActor

    override fun describe(): String {
        return "DogChangePose"
    }

    override fun start() {
        var pose = dog.currentPose
        // When the dog is already in the target pose, nothing is queued, not even the pose
        // callback.
        if (pose == targetPose) {
            finish()
            return
        }
        val tasks = ArrayList<Transition>()
        // Going up the pose order, each block below moves pose one step and passes it to the next
        // block. For example, STAND to LIE_SIDE queues stand_to_sit, then sit_to_rest.
        if (pose < targetPose) {
            if (pose == AnimalPose.STAND) {
                if (targetPose == AnimalPose.LIE_ON_PAWS) {
                    pose = AnimalPose.LIE_ON_PAWS
                    tasks.add(IdleTask("pose_change/stand_to_on_paws"))
                } else if (targetPose == AnimalPose.LIE) {
                    pose = AnimalPose.LIE
                    tasks.add(IdleTask("pose_change/stand_to_lie"))
                } else {
                    pose = AnimalPose.SIT
                    tasks.add(IdleTask("pose_change/stand_to_sit"))
                }
            }
            if (pose <= AnimalPose.SIT) {
                if (targetPose == AnimalPose.LIE_ON_PAWS) {
                    pose = AnimalPose.LIE_ON_PAWS
                    tasks.add(IdleTask("pose_change/sit_to_on_paws"))
                } else if (targetPose == AnimalPose.LIE_SIDE) {
                    pose = AnimalPose.LIE_SIDE
                    tasks.add(IdleTask("pose_change/sit_to_rest"))
                } else if (targetPose >= AnimalPose.LIE) {
                    pose = AnimalPose.LIE
                    tasks.add(IdleTask("pose_change/sit_to_lie"))
                }
            }
            if (pose == AnimalPose.LIE) {
                if (targetPose >= AnimalPose.LIE_SIDE) {
                    pose = AnimalPose.LIE_SIDE
                    tasks.add(IdleTask("pose_change/lie_to_rest"))
                } else if (targetPose == AnimalPose.LIE_ON_PAWS) {
                    pose = AnimalPose.LIE_ON_PAWS
                    tasks.add(IdleTask("pose_change/lie_to_on_paws"))
                }
            }
            if (pose == AnimalPose.LIE_SIDE) {
                if (targetPose == AnimalPose.LIE_BACK) {
                    // This is the last step, so pose is not advanced here; the callback sets the
                    // final pose.
                    tasks.add(IdleTask("pose_change/rest_to_back"))
                }
            }
        }
        else if (pose > targetPose) {
            // Going down, these steps first bring a lying variant back toward LIE or LIE_SIDE. For
            // example, LIE_SIDE to STAND queues rest_to_lie, then lie_to_sit, then sit_to_stand.
            if (pose == AnimalPose.LIE_ON_PAWS && targetPose == AnimalPose.LIE) {
                pose = AnimalPose.LIE
                tasks.add(IdleTask("pose_change/on_paws_to_lie"))
            }
            else if (pose == AnimalPose.LIE_SIDE) {
                if (targetPose <= AnimalPose.LIE) {
                    pose = AnimalPose.LIE
                    tasks.add(IdleTask("pose_change/rest_to_lie"))
                }
            }
            else if (pose == AnimalPose.LIE_BACK) {
                if (targetPose <= AnimalPose.LIE_SIDE) {
                    pose = AnimalPose.LIE_SIDE
                    tasks.add(IdleTask("pose_change/back_to_rest"))
                }
            }
            if (targetPose <= AnimalPose.SIT) {
                if (pose == AnimalPose.LIE_ON_PAWS) {
                    tasks.add(IdleTask("pose_change/on_paws_to_sit"))
                }
                else if (pose == AnimalPose.LIE_SIDE) {
                    tasks.add(IdleTask("pose_change/rest_to_sit"))
                }
                else if (pose == AnimalPose.LIE) {
                    tasks.add(IdleTask("pose_change/lie_to_sit"))
                }
                // Pose becomes SIT even when no clip matched, so a dog that is already sitting
                // goes straight to the stand step.
                pose = AnimalPose.SIT
            }

            if (targetPose == AnimalPose.STAND) {
                // Any pose other than LIE_ON_PAWS and LIE, including SIT, uses sit_to_stand.
                when (pose) {
                    AnimalPose.LIE_ON_PAWS -> tasks.add(IdleTask("pose_change/on_paws_to_stand"))
                    AnimalPose.LIE -> tasks.add(IdleTask("pose_change/lie_to_stand"))
                    else -> tasks.add(IdleTask("pose_change/sit_to_stand"))
                }
            }
        }
        // This is queued last, so currentPose changes only after every clip before it has run.
        tasks.add(CallbackTransition {
            dog.currentPose = targetPose
        })
        // Index 0 puts the chain ahead of anything already queued on the controller.
        stage.scriptControllerInstance.insertAll(0, tasks)
        finish()
    }
}
