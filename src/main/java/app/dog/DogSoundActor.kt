package app.dog

import animation.transition.IdleTask
import app.script.SoundHelper
import util.RandomUtil

class DogSoundActor(name: String) : IdleTask(name) {
    init {
        setCallback { animationName -> playSoundFor(animationName) }
    }

    /**
     * Only the "snd" callback plays a sound, a random dig clip; winter selects the snow set.
     */
    private fun playSoundFor(animationName: String) {
        if (animationName == "snd") {
            val isWinter = getScript().getLandscape().context.getSeasonModel().getSeasonId() == "winter"
            val soundHelper: SoundHelper = getScript().getTreeState()
            soundHelper.playPathSound(
                RandomUtil.pick(if (isWinter) DogActor.digWinterAnims else DogActor.digAnims)
            )
        }
    }
}
