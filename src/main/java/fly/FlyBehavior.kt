/*
 * Moves an actor across the world while a looping Spine animation plays, placing it by completed
 * loops plus progress within the current loop. start must run before any tick: it can move the
 * actor to the off-viewport edge behind it, then plays the loop, records the start position and
 * installs the track listener. Each tick repositions the actor and finishes once it has passed the
 * off-screen target. Loop events count loops and finish when the loop limit is reached. Subclasses
 * hook onLoopComplete, and stopReason records an off-screen stop.
 */
package fly

import spine.actor.AnimParams
import util.DirectionMath
import rs.core.event.EventSignal
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import animation.transition.Transition

abstract class FlyBehavior(private val loopName: String, private val speed: Float) : Transition() {
    private var stopReason: String? = null
    private var animationIndex = 0
    private var wrapAround = false
    private lateinit var track: SpineTrackEntry
    private var loopCount = 0
    private val trackStarted = EventSignal()
    private var startX = Float.NaN
    private var loopLimit = -1
    private var offscreenX = Float.NaN
    private var duration = -1L

    protected open fun onLoopComplete() {}

    private fun onTrackEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String) {
        if (eventType == 3) {
            // Only event type 3 counts a loop. A loopLimit of -1 means no limit; otherwise
            // reaching the count snaps the actor to its final position before finishing.
            val n = ++loopCount
            val limit = loopLimit
            if (limit == -1 || n != limit) {
                onLoopComplete()
            } else {
                moveAlongTrack()
                finish()
            }
        }
    }

    // Places the view by the completed loops plus the progress within the current loop
    private fun moveAlongTrack() {
        // Example: speed 0.1 and duration 1000 give 100 per loop, so with loopCount 2 and progress
        // 0.25 while facing positive, x is startX + 225.
        val loopDistance = speed * duration
        val progress = (track.getTrackTime() / track.getTrackDuration()) % 1.0f
        val delta = DirectionMath.sign(stage.actor.getDirection()) * loopDistance * progress
        stage.actor.setWorldX(startX + DirectionMath.sign(stage.actor.getDirection()) * loopCount * loopDistance + delta)
    }

    protected fun getStartX(): Float = startX

    fun setLoopLimit(value: Int) {
        loopLimit = value
    }

    fun setDuration(value: Long) {
        duration = value
    }

    fun setOffscreenX(value: Float) {
        offscreenX = value
    }

    fun setWrapAround(value: Boolean) {
        wrapAround = value
    }

    fun setAnimationIndex(value: Int) {
        animationIndex = value
    }

    override fun describe(): String = "fly"

    override fun onTick(deltaTime: Float) {
        moveAlongTrack()
        var target = offscreenX
        if (target.isNaN()) {
            target = stage.actor.getOffViewportWorldX(stage.actor.getDirection())
        }
        // Stops once the target lies behind the actor along its direction. Facing positive with
        // target 500 and x 510 gives sign 1 times signum(-10), which is negative. Equal positions
        // give 0 and do not stop, and a NaN target never stops.
        if (!target.isNaN() && DirectionMath.sign(stage.actor.getDirection()) * Math.signum(target - stage.actor.getWorldX()) < 0.0f) {
            stopReason = "offscreen"
            finish()
        }
    }

    override fun start() {
        if (wrapAround) {
            stage.actor.setWorldX(stage.actor.getOffViewportWorldX(DirectionMath.opposite(stage.actor.getDirection())))
        }
        val trackEntry = checkNotNull(stage.trackController.play(animationIndex, AnimParams(loopName, true, delay = 0.0f, timeScale = stage.timeScale)))
        trackStarted.dispatch(trackEntry)
        // startX is read after the wrap move, so loop distances are measured from the repositioned
        // point.
        startX = stage.actor.getWorldX()
        onLoopComplete()
        if (duration == -1L) {
            // An unset duration comes from the track duration times 1000, so 1.2 becomes 1200.
            duration = (trackEntry.getTrackDuration() * 1000L).toLong()
        }
        trackEntry.setListener { state, eventType, trackEntry, eventName ->
            onTrackEvent(state, eventType, trackEntry, eventName)
        }
        // track is assigned last, so onTick must not run before start has set it.
        track = trackEntry
    }

    fun getEvents(): EventSignal = trackStarted

    fun getStopReason(): String? = stopReason

    companion object
}
