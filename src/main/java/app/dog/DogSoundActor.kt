/*
 * On each "snd" event from its idle animation, loads one randomly picked dig sound through the
 * stage's sound helper, using the winter set when the landscape season id is "winter".
 */
package app.dog

import animation.transition.IdleTask
import app.script.SoundHelper
import util.RandomUtil

class DogSoundActor(animName: String) : IdleTask(animName) {
    init {
        setEventListener { eventName -> playDigSound(eventName) }
    }

    private fun playDigSound(eventName: String) {
        if (eventName == "snd") {
            val isWinter = stage.landscape.context.state.season.getId() == "winter"
            val soundHelper: SoundHelper = stage.soundHelper
            soundHelper.loadSound(
                RandomUtil.pick(if (isWinter) DogActor.digWinterSounds else DogActor.digSounds)
            )
        }
    }
}
