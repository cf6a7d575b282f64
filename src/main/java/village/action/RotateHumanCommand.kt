/*
 * Turns the village human to a requested angle by queueing rotation clips. onUpdate brings both
 * ends into 0..359 and picks one of three routes. Between 0 and 180 it plays a single flip clip.
 * When the anim state is not ready, unless both ends share a sector and the target is not
 * vertical, it snaps, flips and steps. Otherwise it runs 45-degree steps in the shorter direction.
 * Each step is a RotateAnimation whose clip and play direction come from resolveAnimName, and
 * doFinish then sets the human's stand to the requested angle.
 */
package village.action

import animation.transition.Transition
import app.script.ScriptSpineActor
import common.DirectionUtil
import angle.AngleConverter
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import spine.actor.AnimSet

class RotateHumanCommand(private val angle: Int) : ScriptSpineActor("rotate") {
    private var turnDirection = 0
    private fun playRotationAnim() {
        val name = animSet.basePath + "/rotation/180"
        add(RotateAnimation(name, angle))
        // This callback is queued after the flip clip, so the stored direction is inverted only
        // once that clip is done.
        addCallbackLater {
            actor.direction = DirectionUtil.invert(actor.direction)
        }
    }

    private fun playRotationStep(from: Int, to: Int) {
        require(from >= 0)
        require(to >= 0)
        require(from % 45 == 0)
        require(to % 45 == 0)
        val (animName, reversed) = resolveAnimName(from, to)
        // Two angles that fold to 0 give the clip name "0". It is logged with severe, and the step
        // is still added.
        if (animName == "0") {
            severe("unexptected angle")
        }
        val name = animSet.basePath + "/rotation/" + animName
        val anim = RotateAnimation(name, to)
        anim.setReversed(reversed)
        add(anim)
    }


    override fun doFinish() {
        p("rotation.doFinish(), angle=" + angle)
        human.setStand(angle)
    }

    override fun onUpdate() {
        var from = human.getCurrentDirectedAngle()
        from = (from + 360) % 360
        var to = angle
        to = (to + 360) % 360
        require(from >= 0)
        require(to >= 0)
        require(to % 45 == 0)
        require(from % 45 == 0)
        if (from == to) {
            finish()
            return
        }
        p("CommandHumanRotate from $from to $to")
        if (from % 180 == 0 && to % 180 == 0) {
            playRotationAnim()
            finish()
            return
        }
        var step = 1
        val rotateReady = animStateInfo.isReady
        val sameLevel = AngleConverter.sector(from) == AngleConverter.sector(to) && !AngleConverter.isVertical(to)

        if (!rotateReady && !sameLevel) {
            // This rounds from to 0 or 180, with 135 through 270 going to 180. For example, from
            // 90 gives (90+45)/180*180 = 0, and from 135 gives 180.
            val transitStep = ((from + 180 / 4 + 360) % 360) / 180 * 180
            if (from != transitStep) {
                playRotationStep(from, transitStep)
            }
            playRotationAnim()
            // After the flip the human faces the opposite of transitStep, so an odd-45 target
            // needs one more step. For example, 90 to 225 goes 90 to 0, flips to 180, then steps
            // 180 to 225.
            if ((transitStep + 180) % 360 != to) {
                if (to % 90 != 0) {
                    // last Step
                    val lastFrom = (transitStep + 180) % 360
                    val lastRotate = Math.abs(AngleConverter.delta(lastFrom, to))
                    check(lastRotate == 45)
                    playRotationStep(lastFrom, to)
                }
            }
            finish()
            return
        }
        var turnDirection = this.turnDirection
        // A value of 1 counts up and -1 counts down. Ends exactly 180 apart go down, so 45 to 225
        // gives -1.
        if (turnDirection == 0) {
            turnDirection = if (from < to) {
                if (to - from < 180) {
                    // grow rotation
                    1
                } else {
                    // go back rotation
                    -1
                }
            } else {
                if (from - to > 180) {
                    // grow rotation
                    1
                } else {
                    // go back rotation
                    -1
                }
            }
        }

        var rotateFrom = from
        // Each pass queues one 45-degree step toward to, wrapping at 360, and at most ten steps
        // are queued.
        while (step < 11) {
            val rotateTo = (rotateFrom + turnDirection * 45 + 360) % 360
            playRotationStep(rotateFrom, rotateTo)
            if (rotateTo == to) {
                break
            }
            rotateFrom = rotateTo
            step++
        }
        finish()
    }

    val human: VillageHumanActor
        get() = actor as VillageHumanActor

    private val animStateInfo: AnimSet.AnimSetItem
        get() = checkNotNull(animSet.stateInfo)

    private fun resolveAnimName(from: Int, to: Int): Pair<String, Boolean> {
        // Each angle is mapped to -180..179 and then folded into -90..90, so 135 and 45 both give
        // 45 and 315 gives -45.
        val fromAngle = normalizeAngle((from + 180) % 360 - 180)
        val toAngle = normalizeAngle((to + 180) % 360 - 180)
        var bothPositive: Boolean
        // When both folded angles are at or above 0, the clip is named for the larger one and
        // reversed when turning toward 0. For example, 0 to 45 plays "45", and 45 to 0 plays "45"
        // reversed.
        if (fromAngle >= 0 && toAngle >= 0) {
            bothPositive = true
        } else {
            if (fromAngle > 0 || toAngle > 0) {
                error("e")
            }
            bothPositive = false
        }
        if (bothPositive) {
            var reversed = false
            val animAngle: Int
            if (toAngle > fromAngle) {
                animAngle = toAngle
            } else {
                animAngle = fromAngle
                reversed = true
            }
            return Pair(animAngle.toString(), reversed)
        }
        var reversed = false
        val animAngle: Int
        if (toAngle < fromAngle) {
            animAngle = -toAngle
        } else {
            animAngle = -fromAngle
            reversed = true
        }
        return Pair("from_$animAngle", reversed)
    }

    private val animSet: AnimSet
        get() = checkNotNull(actor.animSet)

    inner class RotateAnimation(private val animName: String, private val angle: Int) : Transition() {
        private var reversed = false

        public override fun describe(): String {
            return "rotate"
        }

        public override fun start() {
            // A null entry ends the step at once instead of waiting for completion.
            val entry: SpineTrackEntry? = stage.trackController.setAnimation(0, AnimParams(animName, false, reversed = reversed))
            if (entry != null) {
                entry.runOnComplete { finish() }
            } else {
                finish()
            }
        }

        fun setReversed(value: Boolean) {
            reversed = value
        }
    }

    private fun normalizeAngle(angle: Int): Int {
        if (angle < -90) {
            return Math.abs(angle) - 180
        }
        if (angle > 90) {
            return 180 - Math.abs(angle)
        }
        return angle
    }
}
