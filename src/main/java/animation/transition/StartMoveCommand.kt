/*
 * Plays the actor's move-start animation, carries the actor along its path while that animation
 * runs, then settles the pose and finishes. start picks the animation name, sets track 0 and, for
 * a grandpa actor with a projector scale of exactly 1, a hand animation on track 1. onTick moves
 * the actor each tick once the pose's move-start frame is reached, and hands over to
 * settleAtTarget when the track ends. leg and speedScale feed the animation choice and speed in
 * start, so they should be set before it runs.
 */
package animation.transition

import app.grandpa.GrandpaActor
import util.DirectionMath
import spine.actor.AnimParams
import village.action.VillageHumanActor

class StartMoveCommand : Transition() {
    private val name = "startMove"
    /**
     * For pivot-disabled actors, this picks the leg-specific start animation and the bound offset
     * used in onTick.
     */
    private var leg = DirectionMath.defaultLeg()
    private var speedScale = 1.0f
    /**
     * World X captured in start; settleAtTarget positions the actor relative to it.
     */
    private var startX = 0.0f

    override fun describe(): String = name

    override fun start() {
        val actor = stage.actor
        // Starting a move requires the actor to be spawned (shown); otherwise check() throws.
        check(actor.isActive) { "Actor ${actor.getName()} is not spawned" }
        stage.navigation.setVisible(true)
        actor.setIdle(false)

        startX = actor.getWorldX()
        var animationName = actor.buildActivityName("start")
        // Fallback order for pivot-disabled actors is "start_<leg>" and then plain "start". Other
        // actors try "start", then "start_<default leg>" (not lowercased), and then, for a village
        // human, "<direction suffix>_start". If none exists, the last name tried is still passed
        // to setAnimation.
        if (actor.isPivotDisabled) {
            animationName = actor.buildActivityName("start_${DirectionMath.toName(leg).lowercase()}")
            if (!stage.getSpineObject().state.hasAnimation(animationName)) {
                animationName = actor.buildActivityName("start")
            }
        } else {
            if (!stage.getSpineObject().state.hasAnimation(animationName)) {
                animationName = actor.buildActivityName("start_${DirectionMath.toName(DirectionMath.defaultLeg())}")
            }
            if (!stage.getSpineObject().state.hasAnimation(animationName) && actor is VillageHumanActor) {
                val directionalName = actor.buildActivityName("${actor.getDirectionSuffix()}_start")
                if (stage.getSpineObject().state.hasAnimation(directionalName)) {
                    animationName = directionalName
                }
            }
        }
        // A zero mix duration replaces the current pose without a crossfade, and the clip plays at
        // speedScale.
        stage.trackController.setAnimation(0, AnimParams(animationName, false, mixDuration = 0.0f, timeScale = speedScale))

        val projectorScale = stage.actor.getProjectorScale()
        val projectorScaling = projectorScale != 1f

        if (actor is GrandpaActor && !projectorScaling) {
            val handAnims = "tracks/hand/start/${actor.getCarryAnimName()}"
            stage.trackController.setAnimation(1, AnimParams(handAnims, false, mixDuration = 0.0f))
        }
    }

    override fun onTick(dt: Float) {
        val actor = stage.actor
        check(actor.isActive) { "Actor ${actor.getName()} is not spawned" }
        // An empty track 0 ends the step at once through settleAtTarget.
        val track = actor.getTracks().get(0)
        if (track == null) {
            settleAtTarget()
            return
        }

        val poseFrames = actor.getActivityPose()
        val minMoveFrame = poseFrames?.getMoveStartFrame()
        // Until the pose's move-start frame is reached, no movement is applied this tick.
        if (minMoveFrame != null && track.getCurrentFrame() < minMoveFrame) {
            return
        }

        val speed = actor.getCurrentSpeed()
        // A near-zero speed uses a fixed factor of 6 instead of the motion speed.
        val rate = if (speed > 1.0E-8f) stage.getScriptQueue().getSpeed() else 6.0f
        val offsetVector = actor.getMoveVector().times(speed)
        // Pivot-disabled actors only get a correction here, spread over the track duration and
        // scaled by (1 - speedScale). For example, bound 30, duration 1.5, direction sign +1 and
        // speedScale 0.5 give deltaFromBounds 20 and flatDelta 10. With speedScale 1 nothing
        // moves.
        if (actor.isPivotDisabled) {
            val dx = actor.getBoundsSet()?.forLeg(leg)
            if (dx != null && speedScale != 1.0f) {
                val deltaFromBounds = DirectionMath.sign(actor.getDirection()) * dx / track.getTrackDuration()
                val flatDelta = deltaFromBounds * (1 - speedScale)
                stage.getScriptQueue().moveBy(dt, flatDelta)
            }
        } else {
            stage.getScriptQueue().moveAlong(offsetVector, rate, dt)
        }

        // Completion, a cleared animation or cancellation all settle and finish the step.
        if (track.isComplete() || track.getAnimationName() == null || isCancelled()) {
            settleAtTarget()
        }
    }

    /**
     * When start bounds exist, track 0 is switched to the "default" animation and frozen on the
     * frame matched to the actor's frame. X becomes startX plus the signed leg bound divided by
     * speedScale, so startX 100, bound 40 and speedScale 0.5 give 180. Without start bounds, only
     * finish() runs.
     */
    private fun settleAtTarget() {
        val actor = stage.actor
        val startBounds = actor.getStartBounds()
        if (startBounds != null) {
            val entry = actor.setAnimationTrack(0, actor.buildActivityName("default"))
            val frame = actor.getFrameForTrack(entry, actor.getFrame())
            entry.setFrame(frame)
            entry.stop()
            val leftFrame = actor.toStandDirection(actor.getFrame())
            val leftDelta = DirectionMath.sign(actor.getDirection()) * startBounds.forLeg(leftFrame)
            actor.setWorldX(startX + (leftDelta / speedScale))
        }

        finish()
    }

    fun setSpeedScale(speedScale: Float) {
        this.speedScale = speedScale
    }

    fun setLeg(leg: Int) {
        this.leg = leg
    }
}
