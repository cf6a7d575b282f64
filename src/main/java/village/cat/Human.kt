package village.cat

import app.animal.AnimalPose
import util.RandomUtil

/**
 * The cat keeps the humans company for a while: it sits down where it stands, waits 5 to 10
 * seconds and gets up again.
 */
class Human : CatActorBase() {
    override fun onEnter() {
        playPose(AnimalPose.SIT)
        // The wait between sitting and standing, in milliseconds: five to ten seconds.
        addDelay(RandomUtil.nextLong(5000L, 10000L))
        playPose(AnimalPose.STAND)
    }
}
