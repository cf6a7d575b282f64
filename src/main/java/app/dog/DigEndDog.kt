/*
 * Ends a dig with no blending: the dog stands, its mouth attachment is cleared and the bone end
 * clip plays. A later callback empties the mouth and leaves bone data 40 units ahead of the dog,
 * along its facing sign, on its current level.
 */
package app.dog

import app.animal.AnimalPose
import util.DirectionMath
import animation.transition.SetAttachmentCommand

class DigEndDog : ScriptDog() {
    override fun getBlendDuration(cur: String, next: String): Float = 0f

    override fun think() {
        playPose(AnimalPose.STAND)
        add(SetAttachmentCommand("mouth", ""))
        add(DogSoundActor("scene/digs/bone_end"))
        addCallbackLater {
            val dog = dog
            dog.mouth = DogActor.MouthItem.NONE
            // Leave the bone in front of the dog, on its current level
            dog.bone = DogActor.BoneData(
                dog.worldX + DirectionMath.sign(dog.direction) * 40.0f,
                dog.currentLevelId
            )
        }
        endPlanning()
    }
}
