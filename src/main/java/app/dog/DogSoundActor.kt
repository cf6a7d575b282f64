package app.dog

import animation.transition.IdleTask
import app.script.SoundHelper
import util.RandomUtil

class DogSoundActor(name: String) : IdleTask(name) {
    init {
        setEventListener { animationName -> playSoundFor(animationName) }
    }

    /**
     * Only the "snd" callback plays a sound, a random dig clip; winter selects the snow set.
     */
    private fun playSoundFor(animationName: String) {
        if (animationName == "snd") {
            val isWinter = stage.landscape.context.state.season.getId() == "winter"
            val soundHelper: SoundHelper = stage.soundHelper
            soundHelper.loadSound(
                RandomUtil.pick(if (isWinter) DogActor.digWinterAnims else DogActor.digAnims)
            )
        }
    }
}
