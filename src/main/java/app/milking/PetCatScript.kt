/*
 * Runs grandma petting the cat as two queues, with the cat-behavior script in thinkingA and the
 * bench script in thinkingB, both started together. Each thinkingA call queues one pet round and
 * decrements remainingPets. The intro plays until introCount reaches 2. Once pets run out,
 * thinkingA queues the end and an IdleReturn; on its next call it finishes and sets finished,
 * which thinkingB reads so it finishes too. onStop detaches a hidden cat and resets the bench
 * pseudo Z.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.FinishTransition
import animation.transition.SoundCommand
import app.grandma.GrandmaBenchScript
import app.script.ScriptSpineActor
import script.ActorScript
import village.cat.ProfileYawnBehavior

/** Grandma petting the cat — paired grandma+cat 2-actor script. */
class PetCatScript(a: ScriptSpineActor, b: ScriptSpineActor) :
    DualActorScript(a, b, DualActorScript.StartMode.BOTH) {
    // Pets left before the scene ends.
    private var remainingPets = 2
    // Incremented by each actor's intro; the intro stops once both have played it.
    private var introCount = 0
    private var finished = false

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is ProfileYawnBehavior)
        // With remainingPets starting at 2, this branch is reached on the third thinkingA call.
        if (remainingPets == 0) {
            s.scriptControllerInstance.runTask(FinishTransition())
            finished = true
            return
        }
        remainingPets--

        if (introCount != 2) {
            s.attachToSlot()
            s.add(BarrierTransition())
            s.addPlayAnimationBlendless("grandma/pet/call_cat")
            s.add(BarrierTransition())
            val catSound = SoundCommand("core/cat-01")
            catSound.setDelay(500)
            catSound.setVolume(0.1f)
            s.add(catSound)
            s.addPlayAnimation("grandma/pet/start")
            introCount++
        }

        s.add(BarrierTransition())
        val purrSound = SoundCommand("village/cat_purr_long.ogg")
        purrSound.setDelay(500)
        s.add(purrSound)
        s.addPlayAnimation("grandma/pet/pet_cat")

        if (remainingPets == 0) {
            s.add(BarrierTransition())
            s.addPlayAnimation("grandma/pet/end")
            s.addScript(IdleReturn(s))
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        check(s is GrandmaBenchScript)
        val bench = s as GrandmaBenchScript

        if (finished) {
            bench.scriptControllerInstance.runTask(FinishTransition())
            return
        }

        if (introCount != 2) {
            // The pseudo Z comes from component 1 of nav node 34's position plus 65 minus 1;
            // onStop sets it back to NaN.
            bench.navigation.setPseudoZ(
                bench.nav.getNode(34).position.data[1] + 65f - 1f
            )
            s.add(BarrierTransition())
            s.addPlayAnimation("cat/pet/call")
            s.add(BarrierTransition())
            s.addPlayAnimation("cat/pet/start")
            introCount++
        }
        s.add(BarrierTransition())
        s.addPlayAnimation("cat/pet/default")
        // This reads the value thinkingA left, so the cat's end animation follows A's last
        // decrement.
        if (remainingPets == 0) {
            s.add(BarrierTransition())
            s.addPlayAnimation("cat/pet/end")
        }
    }

    override fun onStop() {
        val catScript = scriptA
        check(catScript is ProfileYawnBehavior)
        if (catScript.isCatHidden) {
            catScript.detachFromSlot()
        }
        val benchScript = scriptB
        check(benchScript is GrandmaBenchScript)
        benchScript.navigation.setPseudoZ(Float.NaN)
    }

    private class IdleReturn(private val script: ScriptSpineActor) : ActorScript() {
        override fun onStart() {
            val cat = script as ProfileYawnBehavior
            cat.detachFromSlot()
            val actor = script.actor
            // Shift back by the slot offset, scaled to the screen.
            actor.screenX -= ProfileYawnBehavior.slotOffset().data[0] * actor.screenScale
            actor.setAnimationFrameName("idle/default")
            // finish() is called at once, so this script completes within onStart.
            finish()
        }
    }
}
