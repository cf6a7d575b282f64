package app.script

import random.RandomSource

/**
 * Repeat decision for a looping script: every call counts as one pass, and a repeat restarts the
 * script before returning true.
 */
abstract class RandomRepeatScript : ScriptSpineActor("randomRepeat") {
    protected var chance = 0.5f
    private var chanceScale = 1f
    private var repeatCount = 0
    protected var reps = 1
    private var maxRepeats = 50

    override fun shouldRepeat(): Boolean {
        repeatCount++
        // Past the minimum a repeat is left to chance; past the maximum it never happens
        val repeat = when {
            repeatCount > maxRepeats -> false
            // With the defaults (chance 0.5, scale 1) each pass after the first repeats with
            // probability 0.5; a chance of 0 never repeats.
            repeatCount > reps && RandomSource.nextFloat() < chance / chanceScale -> true
            else -> false
        }
        if (!repeat) return false
        endPlanning()
        return true
    }

    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    protected fun setMinRepeats(count: Int) {
        reps = count
    }

    fun getRepeatChance(): Float {
        return chance
    }

    fun setRepeatChance(value: Float) {
        chance = value
    }
}
