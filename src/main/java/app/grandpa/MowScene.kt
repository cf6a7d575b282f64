/*
 * Runs grandpa's lawn-mowing activity in summer or autumn when it is not raining. onStart makes
 * the walk speed follow the mowing animation and sends grandpa, carrying the mower, to a random
 * point between nodes 2 and 0. Sometimes he first plays a "forgot something" detour. Each think
 * then queues a mowing stretch: BeginLineAction records where a line starts, and MowLoopAction
 * drives the actor along X until it has covered its distance. Once a line runs more than 125 units
 * from its start, he turns around. After 180 seconds grandpa finishes, takes the mower back up and
 * goes home.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.DelayTask
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask
import animation.transition.StopMoveCommand
import animation.transition.Transition
import event.EventBus
import kotlin.math.abs
import kotlin.math.sqrt
import geom.Vector2
import spine.actor.AnimParams
import util.DebugFlags
import util.DirectionMath
import text.IndexedNames
import util.RandomUtil
import village.action.ActorUtil.TurnAction
import rs.lib.mp.spine.SpineTrackEntry

class MowScene : GrandpaActivity("grandpa_mow"), EventBus.EventListener<EventBus.ActorEvent> {
    private var finished = false
    private var mowerShown = false

    /**
     * X position where the current MowLoopAction began; used to measure that loop's distance.
     */
    private var loopStart: Vector2 = Vector2(0f, 0f)
    /**
     * X position where the current mowing line began; onThinkStart compares against it to decide
     * when to turn.
     */
    private var lineStart: Vector2 = Vector2(0f, 0f)

    companion object {
        private val mowSounds = IndexedNames.generate("mow_", 5, 1)
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Leaving "mow_finish2" blends in 0.1 s. Entering "mow_start2" cuts instantly, unless it
        // follows "mow_finish2", which is checked first.
        if (listOf("mow/mow_finish2").contains(cur)) {
            return 0.1f
        } else {
            if (listOf("mow/mow_start2").contains(next)) {
                return 0f
            }
        }
        return super.getBlendDuration(cur, next)
    }

    override fun canStart(): Boolean {
        return !context.state.weather.isRaining && (context.state.season.getId() == "summer" || context.state.season.getId() == "autumn")
    }

    fun handleEvent(event: EventBus.ActorEvent) {
    }

    /**
     * Forwards bus events to handleEvent, which currently ignores them.
     */
    override fun onEvent(event: EventBus.ActorEvent) {
        handleEvent(event)
    }

    override fun onStart() {
        // walk speed per animation; NaN for animations not handled here
        actor.setSpeedConfig { animName, _ ->
            val entry = checkNotNull(getSpineObject().getState().getCurrent(0))
            // Track time over duration counts loops; 3.5 s into a 2 s loop gives 1.75, so
            // loopProgress is 0.75.
            val progress = entry.getTrackTime() / entry.getTrackDuration()
            val loopProgress = progress % 1f
            when {
                animName == "mow/mow" -> {
                    // The mower moves at 40 % of the actor's base speed only between about 59.6 %
                    // and 85.1 % of each loop, and stands still otherwise.
                    if (0.59574467f <= loopProgress && loopProgress <= 0.85106385f) actor.baseSpeed * 0.4f else 0f
                }

                else -> Float.NaN
            }
        }

        // A random factor in [0.4, 0.6) places the target 40 to 60 % of the way from node 2 toward
        // node 0.
        val factor = getRandomSource().nextFloat() * 0.2f + 0.4f
        val offset = nav.getNode(0).getPosition().minus(nav.getNode(2).getPosition()).times(factor)

        if (hasFlag(1)) {
            spawn(2, offset.x, offset.y)
        } else {
            // Outside debug, one walk in five first plays the forgot-something detour, queued
            // before the mower is shown.
            if (getRandomSource().nextInt(5) == 0 && !DebugFlags.isDebug) {
                queueForgotSomething()
            }

            add(ShowMowerAction(true))
            prepareWalk()
            val move = ActorMove(2, ActorMove.MoveMode.MOVE_OFFSET)
            move.setOffset(Vector2(offset))
            add(move)
        }
    }

    override fun onThinkStart() {
        // If track 0 is already mowing, this think continues a line; otherwise mowing has yet to
        // begin.
        val isMowing = listOf("mow/mow").contains(actor.trackAnims[0])
        if (finished || 180f < getElapsedSeconds()) {
            add(IdleTask("mow/mow_finish2"))
            add(ShowMowerAction(true))
            add(DelayAction(2))
            add(IdleAction())
            add(GrandpaActor.HomeInTask(grandpa))
            add(EndAction())
        } else {
            // Lower mood means more sweating: a mood of 0.75 gives sqrt(0.25) = 0.5. A value above
            // 1 makes the root NaN, so the comparison fails and he does not sweat.
            val sweatChance = sqrt(1.0f - mood.value())
            val needSweat = getRandomSource().nextFloat() < sweatChance && !DebugFlags.isDebug
            if (isMowing) {
                val distance = actor.getWorldX() - lineStart.getData()[0]
                // More than 125 units right of the line start turns to direction 1 and begins a
                // new line; more than 125 left turns to direction 2.
                if (0.0f < distance && 125.0f < abs(distance)) {
                    if (needSweat) {
                        add(IdleTask("mow/mow_sweat"))
                    }
                    add(TurnAction(1))
                    add(BeginLineAction())
                    add(MowLoopAction(150))
                } else {
                    if (distance < 0.0f && 125.0f < abs(distance)) {
                        if (needSweat) {
                            add(IdleTask("mow/mow_sweat"))
                        }
                        add(TurnAction(2))
                        add(BeginLineAction())
                        add(MowLoopAction(150))
                    } else {
                        // A sweat break splits the usual 150 units into two 75-unit loops, so the
                        // stretch keeps the same total length.
                        if (needSweat) {
                            add(MowLoopAction(75))
                            add(IdleTask("mow/mow_sweat"))
                            add(MowLoopAction(75))
                        } else {
                            add(MowLoopAction(150))
                        }
                    }
                }
            } else {
                // Before the first line, the carried mower is dropped and the start animation
                // plays, then a line begins.
                add(ShowMowerAction(false))
                add(IdleTask("mow/mow_start2"))
                add(BeginLineAction())
                if (needSweat) {
                    add(MowLoopAction(75))
                    add(IdleTask("mow/mow_sweat"))
                    add(MowLoopAction(75))
                } else {
                    add(MowLoopAction(150))
                }
            }
        }
    }

    /**
     * Queues a detour: an optional stretch when mood is active and nothing is carried, then a
     * stop, the forgot-something scene and a trip home. A 1000 ms delay follows, and the queued
     * mowing walk continues after it.
     */
    private fun queueForgotSomething() {
        prepareWalk()
        if (mood.isActive() && !human.hasCarry()) {
            add(StretchAction())
        }

        add(StopMoveCommand())
        add(IdleTask("mini_scene/forgot_something"))
        add(TurnAction(1))
        add(IdleAction())
        add(GrandpaActor.HomeInTask(grandpa))
        add(DelayTask(1000L))
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        // Forward walks out of these animations blend through a rotation animation; backward walks
        // get null.
        when (walkAnim) {
            "walk/0", "mow/mow", "mow/mow_sweat" -> return if (forward) "mow/rotation" else null
            "mini_scene/forgot_something", "mow/mow_finish2" -> {
                return if (forward) "rotation/0" else null
            }
            else -> return super.resolveWalkAnim(walkAnim, forward)
        }
    }

    override fun onDispose() {
        super.onDispose()
        eventBus.removeListener(this)
        setMowerVisible(false)
    }

    private fun setMowerVisible(visible: Boolean) {
        mowerShown = visible
        if (visible) {
            // The mower is held at an offset of (-30, 90), rotated by -162, and carried with a
            // rotation of 162.
            val mowerOffset = Vector2(-30f, 90f).rotate(-162f)
            human.addCarryItem(1, 1, "mower", null, 0f, -1f, mowerOffset, Vector2(0f), 0f, 162f)
        } else {
            human.dropItem("mower")
        }
    }

    override fun onInit() {
        super.onInit()
        loadSkeleton("mower", "animation", 1f)
    }

    inner class ShowMowerAction(private val visible: Boolean) : Transition() {
        override fun describe() = "showMower"

        override fun start() {
            setMowerVisible(visible)
            finish()
        }
    }

    inner class MowLoopAction(private val distance: Int) : Transition() {
        override fun describe() = "mows($distance)"

        override fun onTick(dtSec: Float) {
            // Velocity along X is the animation-driven speed times the facing sign. The speed is 0
            // outside the push window, so the mower advances in pulses.
            val sign = DirectionMath.sign(getDirection())
            val speed = actor.getCurrentSpeed()
            // The mover's own acceleration is used while the animation has a positive speed;
            // otherwise a rate of 6 is used.
            val rate = if (speed > 0) scriptQueue.rate() else 6.0f
            scriptQueue.approach(Vector2(speed * sign, 0f), rate, dtSec)

            // Distance is measured from loopStart along X only; a 75-unit loop ends once the actor
            // is 75 units away from that X.
            val travelled = abs(actor.getWorldX() - loopStart.getData()[0])
            // The 180 s check here ends a running loop early, so the ending in onThinkStart is not
            // delayed by a long stretch.
            if (finished || 180f < getElapsedSeconds() || distance <= travelled) {
                finish()
            }
        }

        override fun start() {
            loopStart = getWorldPosition()
            // Loops "mow/mow" with no mix; loopStart is taken first so the distance counts from
            // this point.
            val entry = trackController.play(0, AnimParams("mow/mow", true, mixDuration = 0f))
            soundHelper.loadSound(RandomUtil.pick(mowSounds) + ".ogg", volume = 1f)
            checkNotNull(entry)
            entry.setListener { _, type, _, _ ->
                handleMowSound(1f, type)
            }
        }

        private fun handleMowSound(volume: Float, type: Int) {
            // a random mowing sound for each listener call of type 3
            if (type == SpineTrackEntry.COMPLETE) {
                soundHelper.loadSound(RandomUtil.pick(mowSounds) + ".ogg", volume = volume)
            }
        }
    }

    inner class BeginLineAction : Transition() {
        override fun describe() = "beginLine"

        override fun start() {
            lineStart = getWorldPosition()
            finish()
        }
    }
}
