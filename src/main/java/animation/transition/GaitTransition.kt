/*
 * Plays a walk/run gait change clip as an IdleTask and, for two known clips, moves the stage each
 * tick at a speed blended by clip progress between two gait factors. start takes the factors from
 * the animal's speed curve. onTick reads the clip's track entry, and it logs and finishes if that
 * entry is missing.
 */
package animation.transition

import util.DirectionMath
import log.Log
import app.animal.Animal

/**
 * Plays a gait change animation and blends the movement speed between the two gaits.
 */
class GaitTransition(anim: String) : IdleTask(anim) {

    private val label = "gaitTransition"

    // speed factors at the start and at the end of the animation
    private var fromSpeed = Float.NaN
    private var toSpeed = Float.NaN

    override fun describe(): String {
        return label
    }

    override fun onTick(dt: Float) {
        super.onTick(dt)
        val actor = stage.actor
        val entry = currentEntry()
        if (entry == null) {
            Log.put("s.isRunning", stage.isRunning)
            Log.put("actor", actor.getName())
            Log.put("animName", animNames()[0])
            Log.error(IllegalStateException("track missing"))
            finish()
        } else {
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            // Any other clip name leaves both factors NaN, so the step plays without moving the
            // stage.
            if (!fromSpeed.isNaN() && !toSpeed.isNaN()) {
                val signedSpeed = actor.baseSpeed * DirectionMath.sign(actor.getDirection())
                // Example: baseSpeed 4, direction sign 1, fromSpeed 2, toSpeed 1, progress 0.5
                // gives 4 * 1.5 * 0.5 = 3.
                val speed = signedSpeed * (fromSpeed + (toSpeed - fromSpeed) * progress) * 0.5f
                stage.scriptQueue.applyVelocity(dt, speed)
            }
        }
    }

    override fun start() {
        super.start()
        val animName = this.animNames()[0]
        val actor = this.stage.navigation
        // A navigation that is not an Animal throws ClassCastException here.
        val animal = actor as Animal
        if (animName == "run/run_walk") {
            fromSpeed = animal.speedCurve.factor()
            toSpeed = 1.0f
        } else if (animName == "run/walk_run") {
            fromSpeed = 1.0f
            toSpeed = animal.speedCurve.factor()
        }
    }
}
