/*
 * Plays the actor's move-stop animation and brings the actor to rest, optionally exactly at xDst.
 * start resolves a stop animation through several fallbacks and sets it on track 0, trimming its
 * duration when trimFactor is given, and keeps the resulting entry in trackStop. onTick keeps the
 * actor moving until the stop pose frame, eases it toward xDst in exact mode, and calls
 * settleAtTarget once the stop is done. leg, startX and speedScale carry over from start through
 * settleAtTarget.
 */
package animation.transition

import app.grandpa.GrandpaActor
import log.Log
import util.DirectionMath
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin

/**
 * In exact mode onTick snaps to xDst and zeroes velocity when done; a NaN trimFactor plays the
 * stop animation untrimmed.
 */
class StopMoveCommand(
    private val isExact: Boolean,
    private val xDst: Float,
    private val trimFactor: Float = Float.NaN,
) : Transition() {
    /**
     * For pivot-disabled actors, start sets this to the opposite of the current frame; otherwise
     * it stays 1.
     */
    private var leg = 1
    private var startX = 0.0f
    /**
     * Assigned in start only when a stop animation is found, which is why onTick checks
     * isInitialized.
     */
    private lateinit var trackStop: SpineTrackEntry
    private var speedScale = 1.0f
    private val description: String = "stopMove(isExact=$isExact, xDst=$xDst, trimFactor=$trimFactor)"

    /**
     * Builds a non-exact stop with xDst 0 and no trimming.
     */
    constructor() : this(false, 0.0f)

    override fun describe(): String = description

    override fun start() {
        val actor = stage.actor
        startX = actor.getWorldX()
        var animationName: String? = null

        if (actor.isPivotDisabled) {
            // A frame of 0 counts as an undefined leading leg, so it is logged as an error and 2
            // is used instead.
            val frame = if (stage.actor.getFrame() != 0) stage.actor.getFrame() else {
                Log.put("s.id", stage.scriptId)
                Log.error("CommandStopMode, leadingLeg undefined for ${actor.getName()}")
                2
            }

            leg = DirectionMath.opposite(frame)
            val standLeg = actor.toStandDirection(leg)
            animationName = actor.buildActivityName("end")
            // Only the "walk" gait uses the leg-specific end animation. check throws if the chosen
            // name is missing from the spine state.
            if (actor.getWalkName() == "walk") {
                animationName = actor.buildActivityName("end_${DirectionMath.toName(standLeg).lowercase()}")
            }
            check(stage.getSpineObject().state.hasAnimation(animationName))
        }

        // A name is still null here only for pivot-enabled actors, because the branch above either
        // sets one or throws. The first candidate the spine state contains wins.
        if (animationName == null) {
            val names = stopAnimationNames()
            for (name in names) {
                if (stage.getSpineObject().state.hasAnimation(name)) {
                    animationName = name
                    break
                }
            }
        }

        // Grandpa actors fall back to "<walkName>_end".
        if (animationName == null && actor is GrandpaActor) {
            val moveEndName = actor.buildActivityName("${actor.walkName}_end")
            if (stage.getSpineObject().state.hasAnimation(moveEndName)) {
                animationName = moveEndName
            }
        }

        val resolvedAnimationName = animationName
        // With no animation found, severe is reported, no track is set and trackStop stays
        // uninitialized.
        if (resolvedAnimationName == null) {
            severe(stage.navigation.name + " CommandStopMove.set() Can't find animation to stop walking")
        } else {
            // durationFactor = 0.5 - sin(asin(1 - 2t²)/3) maps t to a shortened duration. With t =
            // 1, asin(-1)/3 = -π/6, giving factor 1. With t ≈ 0.707 the factor is 0.5, and with t
            // = 0 it is 0.
            if (!trimFactor.isNaN()) {
                val stopTrack = checkNotNull(stage.trackController.setAnimation(0, AnimParams(resolvedAnimationName, false, false))) { "Required value was null." }
                val durationFactor = 0.5f - sin(asin(1.0f - trimFactor * trimFactor * 2.0f) / 3.0f)
                stopTrack.setTrackDuration(stopTrack.getTrackDuration() * durationFactor)
                trackStop = stopTrack
                val trailTrack = stage.trackController.setAnimation(0, AnimParams(resolvedAnimationName, false, true))
                trailTrack?.apply {
                    setMixDuration(0.25f)
                    setTrackTime(getTrackDuration())
                }
            } else {
                // Pivot-disabled actors play the stop clip directly at speedScale. Other actors
                // transition from track 0's current animations and may get a grandpa hand track.
                // trackStop is then read back from track 0, and an empty track throws.
                if (actor.isPivotDisabled) {
                    stage.trackController.setAnimation(0, AnimParams(resolvedAnimationName, false, mixDuration = Float.NaN, timeScale = speedScale))
                } else {
                    stage.runTransitionAnimations(stage.actor.getTrackAnims().get(0), resolvedAnimationName, false)
                    val projectorScale = stage.actor.getProjectorScale()
                    val projectorScaling = projectorScale != 1f
                    if (actor is GrandpaActor && !projectorScaling) {
                        val handAnims = "tracks/hand/end_${DirectionMath.toName(leg)}/${actor.getCarryAnimName()}"
                        stage.trackController.setAnimation(1, AnimParams(handAnims, false, mixDuration = 0.0f))
                    }
                }
                trackStop = checkNotNull(stage.actor.getTracks().get(0)) { "Required value was null." }
            }

            // A running actor is switched to walking once the stop animation is set.
            if (stage.actor.getWalkName() == "run") {
                stage.startWalking()
            }
        }
    }

    override fun onTick(dt: Float) {
        val actor = stage.actor
        // Records which side of xDst the actor is on before this tick, so overshoot can be
        // detected after easing.
        val signDelta = sign(actor.getWorldX() - xDst)
        val speed = actor.getCurrentSpeed()
        val rate = if (speed > 1.0E-8f) stage.getScriptQueue().getSpeed() else 6.0f
        val offsetVector = actor.getMoveVector().times(speed)
        val track = actor.getTracks().get(0)

        val poseFrames = actor.getActivityPose()
        val minMoveFrame = poseFrames?.getStopFrame()
        // Becomes true once track 0 reaches the stop frame; pivot-enabled actors stop path motion
        // from then on.
        val onStopPose = track != null && minMoveFrame != null && track.getCurrentFrame() >= minMoveFrame
        if (actor.isPivotDisabled) {
            val dx = actor.getEffectiveRightBounds()?.forLeg(leg)
            if (dx != null) {
                // When bounds exist for a pivot-disabled actor, track 0 must exist or checkNotNull
                // throws.
                val stopTrack = checkNotNull(track) { "Required value was null." }
                if (speedScale != 1.0f) {
                    // This is the same flat correction as at move start. Bound 24, duration 1.2,
                    // sign -1 and speedScale 0.5 give -20 and then -10.
                    val deltaFromBounds = DirectionMath.sign(actor.getDirection()) * dx / stopTrack.getTrackDuration()
                    val flatDelta = deltaFromBounds * (1 - speedScale)
                    stage.getScriptQueue().moveBy(dt, flatDelta)
                }
            }
        } else {
            if (!onStopPose) {
                stage.getScriptQueue().moveAlong(offsetVector, rate, dt)
            }
        }

        // An empty track counts as done. Otherwise the track must be complete, and in exact mode a
        // pivot-enabled actor must also be within 1 unit of xDst. X 100.4 with xDst 100 is done; X
        // 101.5 keeps ticking.
        val stopDone = track?.let { it.isComplete() && (actor.isPivotDisabled || !isExact || abs(actor.getWorldX() - xDst) < 1.0f) } ?: true
        // Exact completion snaps X and zeroes all three velocity components.
        if (stopDone && isExact) {
            actor.setWorldX(xDst)
            val velocity = stage.getScriptQueue().getVelocity()
            velocity.data[0] = 0.0f
            velocity.data[1] = 0.0f
            velocity.data[2] = 0.0f
        }

        if (stopDone) {
            settleAtTarget()
        }

        // Exact approach eases toward xDst by exp(-dt * 6 * progress²). At progress 0.5 and dt 0.1 the
        // factor is exp(-0.15) ≈ 0.86, so the pull grows as the animation progresses.
        if (isExact && !actor.isPivotDisabled && ::trackStop.isInitialized) {
            val stopTrack = trackStop
            // Fraction of the stop track played, clamped to [0, 1], so the pull starts weak and
            // grows.
            val progress = (stopTrack.getTrackTime() / stopTrack.getTrackDuration()).coerceIn(0.0f, 1.0f)
            val damping = exp((-dt * (6.0f * progress * progress)).toDouble()).toFloat()
            actor.setWorldX(xDst + (actor.getWorldX() - xDst) * damping)
            val velocity = stage.getScriptQueue().getVelocity()
            // Only the x component of velocity is damped.
            velocity.data[0] = stage.getScriptQueue().getVelocity().data[0] * damping
            // A sign change means easing crossed xDst, so the actor is snapped there and stopped.
            // Landing exactly on xDst gives sign 0, which also triggers the snap.
            if (signDelta != sign(actor.getWorldX() - xDst)) {
                actor.setWorldX(xDst)
                val resetVelocity = stage.getScriptQueue().getVelocity()
                resetVelocity.data[0] = 0.0f
                resetVelocity.data[1] = 0.0f
                resetVelocity.data[2] = 0.0f
            }
        }
    }

    /**
     * With effective right bounds, the pose is reset and X becomes startX plus the signed
     * stand-leg bound divided by speedScale. For example, startX 50, bound 24, sign -1 and
     * speedScale 1 give 26. Without bounds, the actor is only set idle. finish() runs either way.
     */
    private fun settleAtTarget() {
        val actor = stage.actor
        val rightBounds = actor.getEffectiveRightBounds()
        if (rightBounds != null) {
            actor.resetPose()
            val standLeg = actor.toStandDirection(leg)
            val delta = DirectionMath.sign(actor.getDirection()) * rightBounds.forLeg(standLeg)
            actor.setWorldX(startX + (delta / speedScale))
        } else {
            actor.setIdle(true)
        }
        finish()
    }

    fun setSpeedScale(speedScale: Float) {
        this.speedScale = speedScale
    }

    /**
     * Candidates are listed in priority order; start picks the first one the spine state contains.
     */
    private fun stopAnimationNames(): Array<String> {
        val actor = stage.actor
        return arrayOf(
            actor.buildActivityName("stop"),
            actor.buildActivityName("end"),
            actor.buildActivityName("end_left"),
            actor.buildActivityName("end_right"),
            actor.buildActivityName("${actor.getWalkName()}_stop"),
            actor.buildActivityName("${actor.getWalkName()}_finish"),
        )
    }
}
