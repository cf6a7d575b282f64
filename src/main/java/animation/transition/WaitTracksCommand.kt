/*
 * Waits until the listed tracks finish, optionally also until track 0 completes a cycle or passes
 * its loop midpoint, and then clears the tracks. With stopNow, start clears them using the mix
 * duration and they are not cleared again. Otherwise they are cleared once the wait condition
 * holds. Each tick the check runs inside the lambda given to stepUntil, which returns done.
 */
package animation.transition

class WaitTracksCommand(
    private val tracks: Array<Int>,
    private val stopNow: Boolean,
) : Transition() {
    private var mix = 0.3f
    private var loopFixed = false
    private var waitLoop = false
    private var loopPhase = 0.0f
    private var waitCycle = false

    constructor() : this(arrayOf(), false)

    override fun describe(): String = "waitTracks([${tracks.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"

    override fun start() {
        if (stopNow) {
            for (trackIndex in tracks) {
                stage.trackController.clearTrack(trackIndex, mix)
            }
        }
    }

    override fun onTick(dt: Float) {
        stepUntil(dt) {
            var done = true
            for (i in tracks.indices) {
                val trackIndex = tracks[i]
                // A track counts as busy only if it exists, is incomplete and still has an
                // animation; an empty track counts as finished.
                if (stage.actor.getTracks().get(trackIndex)?.run { isComplete().not() && getAnimationName() != null } ?: false) {
                    done = false
                    break
                }
            }

            if (waitCycle || waitLoop) {
                val track = stage.actor.getTracks().get(0)
                if (track != null) {
                    // On the first tick with a track 0, looping is turned off and track time is
                    // wrapped into one cycle. Duration 2 and time 5 give time 1 and loopPhase 0.5.
                    if (!loopFixed) {
                        loopFixed = true
                        track.setLoop(false)
                        val dur = track.getTrackDuration()
                        val t = track.getTrackTime() % dur
                        track.setTrackTime(t)
                        loopPhase = t / dur
                    }
                    done = done && if (waitLoop) {
                        // If the wait started past mid-cycle, it lasts until completion. Otherwise
                        // it ends once the phase reaches 0.5. A loopPhase of exactly 0.5 takes the
                        // second path and is already done.
                        if (loopPhase > 0.5f) {
                            track.isComplete()
                        } else {
                            val phase = (track.getTrackTime() / track.getTrackDuration() % 1.0f)
                            phase >= 0.5f
                        }
                    } else {
                        track.isComplete()
                    }
                }
            }

            // Without stopNow, tracks are cleared only on the tick that finishes the wait, using
            // the default mix.
            if (done && !stopNow) {
                for (trackIndex in tracks) {
                    stage.trackController.clearTrack(trackIndex)
                }
            }

            done
        }
    }

    fun setWaitCycle(waitCycle: Boolean) {
        this.waitCycle = waitCycle
    }

    fun setWaitLoop(waitLoop: Boolean) {
        this.waitLoop = waitLoop
    }
}
