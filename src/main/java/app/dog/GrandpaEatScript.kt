package app.dog

import animation.transition.SetAttachmentCommand
import app.animal.AnimalPose
import app.dog.DogActor.MouthItem

/**
 * The dog stands, clears its mouth attachment and plays the sausage eating animation.
 */

class GrandpaEatScript : ScriptDog() {
    /**
     * A zero transition time makes this script replace the current one without blending.
     */
    override fun getBlendDuration(cur: String, next: String): Float  {
        // run immediately
        return 0.0f
    }

    override fun detach() {
        dog.mouth = MouthItem.NONE
    }

    override fun onActivate() {
        playPose(AnimalPose.STAND)
        add(SetAttachmentCommand("mouth", ""))
        addPlayAnimation("grandpa/eat/eat_one_sosiska")
        // The mouth is cleared again after the eat animation, so the item is gone once eating has
        // played.
        addCallback {
            dog.mouth = MouthItem.NONE
        }
        finish()
    }

    companion object
}
