/*
 * Runs a petting exchange between a dog on side A and a bench actor on side B, starting both at
 * once; character picks grandpa's or grandma's animations. Side B pets once, then on its next
 * think finishes and sets finished. That flag makes the dog's following think finish too.
 */
package app.milking

import app.script.ScriptSpineActor
import app.script.CharacterId
import animation.transition.BarrierTransition
import animation.transition.DelayTask
import animation.transition.DoneTransition
import app.grandma.GrandmaBenchScript
import app.grandpa.GrandpaBench
import app.dog.ScriptDog

class PettingBehavior : DualActorScript {
    private var remainingPets = 1
    private var finished: Boolean = false
    private val character: CharacterId

    constructor(a: ScriptSpineActor, b: ScriptSpineActor, character: CharacterId) : super(a, b, DualActorScript.StartMode.BOTH) {
        this.character = character
    }

    /**
     * Until finished is set, each dog think queues a barrier, allows head activity, plays the
     * petting lie animation for the character, returns to lie idle and adds DelayTask(1000).
     */
    override fun thinkingA(script: ScriptSpineActor) {
        if (script !is ScriptDog) {
            throw IllegalArgumentException("Failed requirement.")
        }
        if (finished) {
            script.scriptControllerInstance.replace(DoneTransition())
            return
        }
        script.add(BarrierTransition())
        script.add(script.AllowHeadActivity(true))
        script.add(script.AnimationActivity(if (character == CharacterId.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        script.add(script.AnimationActivity("idle/lie_default"))
        script.add(DelayTask(1000))
    }

    override fun thinkingB(script: ScriptSpineActor) {
        // remainingPets starts at 1, so the first think pets and the second one finishes.
        if (remainingPets == 0) {
            script.scriptControllerInstance.replace(DoneTransition())
            finished = true
            return
        }
        remainingPets--
        script.add(BarrierTransition())
        // A character other than GRANDPA or GRANDMA queues only the barrier.
        if (character == CharacterId.GRANDPA) {
            if (script !is GrandpaBench) {
                throw IllegalStateException("Check failed.")
            }
            script.add(script.PlayAnimAction("bench/pet_dog"))
        } else if (character == CharacterId.GRANDMA) {
            if (script !is GrandmaBenchScript) {
                throw IllegalStateException("Check failed.")
            }
            script.add(script.Anim("bench/pet_dog"))
        }
    }
}
