/*
 * Base script for a flying bug. Entering calls reset, each think calls createBehaviors to queue
 * the next steps, and exiting calls releaseBug. FlyLoopAnimation is the flight step that
 * subclasses queue. While it runs it keeps replaying a randomly picked trail animation on track 2,
 * and it can end itself once the bug has flown far enough from where the step began.
 */
package app.bug

import app.script.ScriptSpineActor
import fly.FlyBehavior
import util.DirectionMath
import text.IndexedNames
import util.RandomUtil

/**
 * Script of flying insect.
 */
abstract class BugBase
    : ScriptSpineActor("Bug") {

    // Name of the trail playing on track 2, or null when none is playing; finish checks it to know
    // whether track 2 must be stopped.
    private var trailName: String? = null

    init {
        scriptQueue.setAutoFinish(false)
    }

    val bugActor: BugActor
        get() = actor as BugActor

    /**
     * Places the bug for its flight, as the script starts.
     */
    protected abstract fun reset()

    /**
     * Queues the next stretch of the flight; the script plans so each time its steps have run.
     */
    protected abstract fun createBehaviors()

    /**
     * Gives the bug back to its spawner once the flight has ended.
     */
    protected abstract fun releaseBug()

    override fun onEnter() {
        reset()
    }

    override fun think() {
        createBehaviors()
    }

    override fun onExit() {
        releaseBug()
    }

    inner class FlyLoopAnimation(vx: Float) : FlyBehavior("fly_loop", vx) {

        /**
         * Distance the step may cover along the facing direction before ending itself; NaN means
         * no limit, so the distance check never fires.
         */
        private var maxDistance = Float.NaN

        init {
            setAnimationIndex(0)
        }

        private fun playTrail() {
            trailName = null
            val nextTrail = RandomUtil.pick(trailYFrames)
            trailName = nextTrail
            val trailEntry = bugActor.playAnimation(2, nextTrail, true)
            // When the listener reports index 3, the distance from the step's start X is
            // multiplied by the direction's sign. If that sign is -1, a start of 500 and a
            // position of 380 give 120, which ends the step against a limit of 100. Otherwise
            // another trail is picked and the cycle repeats.
            trailEntry.setListener { event, index, entry, name ->
                if (index == 3) {
                    if (!maxDistance.isNaN() && ((navigation.worldX - getStartX()) * DirectionMath.sign(navigation.direction)) > maxDistance) {
                        finish()
                    } else {
                        playTrail()
                    }
                }
            }
        }

        fun setMaxDistance(maxDistance: Float) {
            this.maxDistance = maxDistance
        }

        override fun finish() {
            super.finish()
            bugActor.stopAnimation(1)
            if (trailName != null) {
                trailName = null
                bugActor.stopAnimation(2)
            }
        }

        override fun start() {
            super.start()
            playTrail()
        }
    }

    companion object {
        private val trailFrames = IndexedNames.generate("trail_", 4, 1)
        private val trailYFrames = IndexedNames.generate("trail_y_", 7, 1)
    }
}
