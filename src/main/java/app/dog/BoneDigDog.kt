/*
 * With a 0.2 chance, the dog queues one of two randomly picked back-lick or sniff clips and ends
 * planning at once. Otherwise it queues a dig clip, a pending "idle/default" frame command, the
 * "bone_1" mouth attachment and a later callback that hands the bone to the dog. Blend time is 0
 * for every pair of animations.
 */
package app.dog

import animation.transition.SetAnimationFrameCommand
import animation.transition.SetAttachmentCommand
import util.RandomUtil
import kotlin.random.Random

class BoneDigDog : ScriptDog() {
    override fun getBlendDuration(cur: String, next: String): Float = 0f

    override fun think() {
        val random = Random.Default
        // nextFloat is in [0, 1), so about one call in five takes this short path.
        if (random.nextFloat() < 0.2f) {
            add(
                DogSoundActor(
                    RandomUtil.pick(
                        arrayOf(
                            "scene/digs/bone_start_happy_back_lick",
                            "scene/digs/bone_start_happy_back_sniff"
                        )
                    )
                )
            )
            endPlanning()
            return
        }

        val animName = if (random.nextBoolean()) {
            "scene/digs/bone_start"
        } else {
            "scene/digs/bone_start_happy"
        }
        add(DogSoundActor(animName))
        val setFrame = SetAnimationFrameCommand("idle/default")
        setFrame.setPending(true)
        add(setFrame)
        add(SetAttachmentCommand("mouth", "bone_1"))
        addCallbackLater { pickUpBone() }
        endPlanning()
    }

    /**
     * Moves the bone from the ground into the mouth: the mouth becomes BONE and the dropped-bone
     * data is cleared.
     */
    private fun pickUpBone() {
        val dog = dog
        dog.mouth = DogActor.MouthItem.BONE
        dog.bone = null
    }
}
