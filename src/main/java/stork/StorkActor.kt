/*
 * Base script for a stork spine actor. onStart queues the opening steps through
 * setupInitialActions, and think later runs setUpStork; both are empty here for subclasses to
 * fill. FlyLoopAnimation plays the flap sound after each loop. TrackAnimation plays it on a "snd"
 * event and also assigns a track in the nest script's track controller. The companion keeps fixed
 * left and right offsets.
 */
package stork

import fly.FlyBehavior
import transition.TrackTransition
import geom.Vector2
import app.script.ScriptSpineActor

abstract class StorkActor : ScriptSpineActor("Stork") {
    init {
        this.renderProps.flag = false
    }

    fun getStork(): Stork {
        // The cast throws if the script's actor is not a Stork.
        return actor as Stork
    }

    override fun onStart() {
        setupInitialActions()
    }

    /**
     * The body, once the first steps have run (the stork's wait has ended): the stork comes.
     */
    override fun think() {
        setUpStork()
    }

    /**
     * The stork's first steps, queued as the script starts.
     */
    protected open fun setupInitialActions() {}

    protected open fun setUpStork() {}

    /**
     * loopLimit is passed straight to setLoopLimit, with -1 when no count is given. Each loop has
     * a duration of 500.
     */
    inner class FlyLoopAnimation(loopLimit: Int = -1) :
        FlyBehavior("fly_loop", 0.325f) {
        init {
            setDuration(500)
            setLoopLimit(loopLimit)
        }

        override fun onLoopComplete() {
            soundHelper.playFileSound("stork_flap.ogg", maxGain = 0.5f)
        }
    }

    inner class TrackAnimation(private val nest: Nest, private val animName: String): TrackTransition(animName) {
        override fun playTrack() {
            super.playTrack()
            // The actor named "father" uses track 1, and any other name uses track 2. With
            // "fly_in" and "father", the path becomes "tracks/fly_in_father".
            val isFather = libActor.name == "father"
            val script = nest.script
            // The cast throws unless the nest's script is a ScriptStorkNest.
            val registry = (script as ScriptStorkNest).trackController
            val track = if (isFather) 1 else 2
            registry.assign(track, "tracks/" + animName + "_" + libActor.name, false)
            setEventListener{ playSoundEvent(this@StorkActor, it) }
        }

        private fun playSoundEvent(storkScript: StorkActor, name: String) {
            if (name == "snd") {
                storkScript.soundHelper.playFileSound("stork_flap.ogg", maxGain = 0.5f)
            }
        }
    }

    companion object {
        private val leftPositionConstant = Vector2(-402f, -213f)
        private val rightPositionConstant = Vector2(456f, -246f)

        /**
         * These return the shared companion instance itself, not a copy.
         */
        fun getLeftPosition(): Vector2 = leftPositionConstant

        fun getRightPosition(): Vector2 = rightPositionConstant

    }
}
