/*
 * Scripts a sausage feeding between grandpa and the dog on top of DogFeedActivity, with the dog
 * distance set to 120. Grandpa's queue may whistle, then plays the shared dog sequence. The dog's
 * queue stands the dog, walks it to a FeedSpotActor and plays the activity. Each queue ends in a
 * callback that finishes the actor's activity and extracts its AI.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.SetFlagCommand
import animation.transition.SetModeCommand
import app.animal.AnimalPose
import app.animal.GoTargetActivity
import app.dog.DogActor
import app.dog.ScriptDog
import app.grandpa.GrandpaActivity
import app.grandpa.GrandpaActor
import app.script.ScriptSpineActor
import script.ActorScript

/** Grandpa + dog: sausage feeding, concrete subtype of `DogFeedActivity`. */
class DogEatsSausageScript(
    grandpa: GrandpaActor,
    dog: DogActor
) : DogFeedActivity("dog_eats_sausage", grandpa, dog) {

    init {
        // Distance is fixed at 120 for this feed type.
        dogDistance = 120f
    }

    override fun onStop() {
        // When the activity stops, the dog's mouth attachment is reset and its mouth is marked
        // tinted.
        dog.spine.setAttachment("mouth", "")
        dog.mouthTinted = true
    }

    override fun onSetup() {
        // Feed type is chosen in onSetup, before either actor thinks.
        feedType = pickFeedType()
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaActivity)
        s.add(SetFlagCommand(false))

        // Whistle only when the lowest flag bit is clear
        val whistle = (s.flags and 1) == 0
        // Example: flags 6 has bit 0 clear, so the whistle plays; flags 7 skips it.
        if (whistle) s.addPlayAnimation("dog/whistle")

        playDogMainSequence(s)

        s.add(BarrierTransition())
        s.add(SetFlagCommand(false))
        s.addCallbackLater { onSausageEaten(s, it) }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is ScriptDog) { "not ScriptDog, s=" + s }
        val dogScript = s as ScriptDog
        dogScript.playPose(AnimalPose.STAND)
        s.add(SetModeCommand("walk"))
        s.addScript(GoTargetActivity(FeedSpotActor()))
        playActivity(s)
        s.add(BarrierTransition())
        s.addCallbackLater { onSausageFinished(s, it) }
    }

    private companion object {
        /**
         * Both callbacks do the same work, and neither uses its ActorScript argument.
         */
        fun onSausageEaten(script: ScriptSpineActor, it: ActorScript) {
            script.actor.finishActivity()
            script.extractAI()
        }

        fun onSausageFinished(script: ScriptSpineActor, it: ActorScript) {
            script.actor.finishActivity()
            script.extractAI()
        }
    }
}
