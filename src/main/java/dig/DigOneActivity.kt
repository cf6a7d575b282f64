package dig

import app.animal.AnimalPose
import app.dog.DogActor2
import app.dog.DogSoundActor

/**
 * The dog stands and digs the ground once where it is, with the dig sounds; then the script ends.
 */
class DigOneActivity : DogActor2() {
    override fun onEnter() {
        playPose(AnimalPose.STAND)
        add(DogSoundActor("idle/digs"))
    }
}
