/*
 * At think start it runs one weighted follow-up script: dig, random, lie-rest or sleep, with
 * weights summing to 1.9. With chance idleChance (0.5) it then ends planning. Otherwise think, at
 * even odds, queues "walk/start" then peeing or shaking off and ends planning. Every activity id
 * is passed through.
 */
package app.dog

import dig.DigOneActivity
import app.dog2.DogLieRestActivity
import app.dog2.DogRandomActivity
import app.dog2.DogSleepActivity
import app.script.ActivityResult
import util.RandomUtil
import kotlin.random.Random

class ShakesDog : ScriptDog() {
    private var idleChance = 0.5f

    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun onThinkStart() {
        // Picks one of the follow-up activities by weight
        RandomUtil.runWeighted(
            0.7f to { queueDig() },
            0.5f to { queueLieOnPaws() },
            0.5f to { queueLieRest() },
            0.2f to { queueSleep() }
        )
        if (Random.nextFloat() < this.idleChance) {
            endPlanning()
        }
    }

    private fun playRandomIdle() {
        addPlayAnimation("walk/start")
        RandomUtil.runWeighted(
            0.5f to { playPeeing() },
            0.5f to { playShakesOff() }
        )
    }

    /**
     * When the coin fails, nothing is queued and planning is not ended here.
     */
    override fun think() {
        if (Random.nextFloat() < 0.5f) {
            playRandomIdle()
            endPlanning()
        }
    }

    private fun playPeeing() {
        addPlayAnimation("idle/peeing")
    }

    private fun playShakesOff() {
        addPlayAnimation("idle/shakes_off")
    }

    private fun queueDig() {
        addScript(DigOneActivity())
    }

    private fun queueLieOnPaws() {
        addScript(DogRandomActivity())
    }

    private fun queueLieRest() {
        addScript(DogLieRestActivity())
    }

    private fun queueSleep() {
        addScript(DogSleepActivity())
    }
}
