/*
 * Runs a swimming outing for the grandpa actor when the weather suits swimming: he leaves the
 * house, jumps into the water, swims several rounds, comes ashore and goes back inside. onStart
 * hides the actor near node 2, sets up the splash actors and sound, then queues one of three ways
 * in: a spawn at node 18 when flag 1 is set, a 70% chance of running out of the house, or a walk
 * with an optional morning stretch and a water test; a jump always follows. Each later planning
 * round, onThinkStart queues one swim round until roundsLeft runs out, then queues the way home.
 * The inner transitions share the two splash actors and the swimLimitX/swimDistance pair, and most
 * finish when track 0's animation completes.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayTask
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.SetModeCommand
import animation.transition.Transition
import app.script.Constants
import app.script.VillageObjects
import geom.Vector2
import geometry.MutableVector2
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import script.ActorScript
import sound.SoundTrack
import spine.actor.AnimParams
import spine.actor.SpineActor
import village.action.ActorUtil
import kotlin.random.Random

class GrandpaSwimming : GrandpaActivity("grandpa_swimming") {
    /**
     * Checks on next come first, so swim to idle only gets 0.5 when next is none of the earlier
     * names. Float, swim and home_out animations cut in with no blend.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "swimming/float") {
            return 0f
        }
        if (next == "swimming/swim_start") {
            return 0.2f
        }
        if (next == "swimming/swim") {
            return 0f
        }
        if (next == "swimming/run") {
            return 0.3f
        }
        if (cur == "swimming/swim" && next == "swimming/idle") {
            return 0.5f
        }
        if (next.contains("home_out")) return 0f
        return super.getBlendDuration(cur, next)
    }

    /**
     * When non-null, getAnimationName returns it for every angle, and speedOf gives a speed only
     * for this name.
     */
    private var runAnimName: String? = null

    override fun getAnimationName(angleDeg: Float, forward: Boolean): String {
        var name = this.runAnimName
        if (name != null) {
            return name
        }
        return super.getAnimationName(angleDeg, forward)
    }

    override fun getPickWeight(): Float {
        return super.getPickWeight()
    }

    override fun canStart(): Boolean {
        return context.state.weather.isSwimWeather()
    }

    override fun onStart() {
        // Inertia mode makes the queue's velocity carry on; JumpAction damps it and
        // ComeAshoreAction zeroes it.
        scriptQueue.setInertiaMode(SpineActor.InertiaMode.INERTIA)
        splash = VillageObjects(arena).getWaterPluh()
        splashLoop = VillageObjects(arena).getWaterSplash()

        // Each animation's speed is asked of speedOf, which returns NaN for any name other than
        // runAnimName.
        actor.setSpeedConfig { name, progress -> speedOf(this, name, progress) }
        // Starts hidden at node 2, with z 2 units past the node's second coordinate;
        // HomeRunOutAction shows him there again.
        val initLoc = nav.getNode(2).position
        actor.setWorldX(initLoc.data[0])
        actor.setWorldZ(initLoc.data[1] + 2f)
        actor.setVisible(false)
        splashSound = SoundTrack("village/village_splash.ogg")

        grandpa.setBaseAnim(GrandpaActivity.NAKED_SKINS.random(Random))
        // Flag 1 places him straight at node 18 and skips the run and the walk out.
        if (this.hasFlag(1)) {
            this.spawn(18, 0f, 40f)
            setDirection(2)
        } else if (Random.nextFloat() < 0.7f) {
            // The run path uses speed 8 and ends at offset (-50, 40) from node 18; the walk path
            // ends at (50, 40).
            setSpeed(8.0f)
            val offset = Vector2(-50f, 40f)
            add(IdleAction())
            add(ActorUtil.ClearAnimation())
            add(HomeRunOutAction())
            add(SetModeCommand("run"))
            add(ActorMove(18, offset))
            this.addCallbackLater { onRunFinished(it) }
        } else {
            prepareWalk()
            if (context.state.isMorning() && !human.hasCarry()) {
                add(StretchAction())
            }
            add(SetModeCommand("walk"))
            val offset = Vector2(50f, 40f)
            add(ActorMove(18, offset))
            add(TryWaterAction())
        }
        // The jump follows every path and picks the run jump only when track 0's animation name
        // contains "run".
        add(JumpAction())
    }

    private fun onRunFinished(script: ActorScript): Unit {
        p("after run")
    }


    /**
     * One round is two swims: first toward node 18's x plus 550 × 1.5625, about 859 units, facing
     * 2, then back to 120 × 1.5625 = 187.5 units, facing 1. The delays are 3000 to 4999 and the
     * idles 1000 to 4999, drawn with exclusive upper bounds.
     */
    private fun scheduleSwimLoop() {
        add(DelayTask(randomSource.nextLong(3000, 5000)))
        add(FloatAction(2))
        add(IdleSwimAction(randomSource.nextInt(1000, 5000)))
        add(SwimAction(550))
        add(DiveAction())
        add(DelayTask(randomSource.nextLong(3000, 5000)))
        add(FloatAction(1))
        add(IdleSwimAction(randomSource.nextInt(1000, 5000)))
        add(SwimAction(120))
        add(DiveAction())
    }

    lateinit var splash: SpineActor
    lateinit var splashLoop: SpineActor

    override fun onThinkStart() {
        // roundsLeft starts at 5 to 9, so that many swim rounds run before the exit is queued.
        if (this.roundsLeft == 0) {
            this.scheduleExit()
            return
        }
        this.scheduleSwimLoop()
        this.roundsLeft--
    }

    /**
     * Way home: a short delay, a float facing 1, the climb out, a move to node 2, then an
     * immediate home-in before the activity ends.
     */
    private fun scheduleExit() {
        add(DelayTask(500))
        add(FloatAction(1))
        add(ComeAshoreAction())
        add(ActorMove(2, ActorMove.MoveMode.MOVE))
        add(IdleAction())
        val homeInTask = GrandpaActor.HomeInTask(grandpa)
        homeInTask.setImmediate(true)
        add(homeInTask)
        add(EndAction())
    }

    private lateinit var splashSound: SoundTrack
    private var swimLimitX = 0f
    private var swimDistance = 0f
    private var roundsLeft = Random.nextInt(5, 10)

    inner class SwimAction(private val offset: Int) : Transition() {
        private val description = "swim"
        override fun describe(): String {
            return this.description
        }

        override fun onTick(dt: Float) {
            // Moves at 50 * 1.5625, about 78 units per second, times the speed factor, in the sign
            // of swimDistance.
            actor.setWorldX(
                actor.getWorldX() +
                        Math.signum(swimDistance) * dt * 50f * 1.5624999f * actor.speedFactor
            )
            // The wake trail stays 35 × 1.5625, about 55 units, behind him in the swim direction.
            splashLoop.setWorldX(actor.getWorldX() - Math.signum(swimDistance) * 35f * 1.5624999f)
            splashLoop.setWorldZ(actor.getWorldZ())
            // Ends once x passes swimLimitX from either side, so a big dt cannot overshoot and
            // loop forever; the positive way hides the trail, the negative way makes it fully
            // transparent.
            if (swimDistance > 0 && actor.getWorldX() >= swimLimitX) {
                this.finish()
                splashLoop.setVisible(false)
                return
            }
            if (swimDistance < 0 && actor.getWorldX() <= swimLimitX) {
                this.finish()
                splashLoop.setAlpha(0f)
                return
            }
        }

        override fun start() {
            val point = this@GrandpaSwimming.nav.getNode(18).position
            // Target x is point 18 plus offset * 1.5625; swimDistance holds only the direction, read
            // through signum.
            swimLimitX = point.data[0] + offset * 1.5624999f
            swimDistance = swimLimitX - actor.getWorldX()
            // swim_start plays first and the looping swim is queued after it.
            this@GrandpaSwimming.trackController.setAnimation(0, "swimming/swim_start", true)
            this@GrandpaSwimming.trackController.addAnimation(0, "swimming/swim", true, true)
            splashLoop.spine.setAnimation(0, "animation", true, false)
            splashLoop.setAlpha(0.5f)
            splashLoop.spine.setVisible(true)
            // The trail is shown again, as a swim the positive way hides it as it ends.
            splashLoop.setVisible(true)
        }
    }

    inner class IdleSwimAction(delay: Int) : DelayTask(delay) {
        private val description = "idleSwim"
        override fun describe(): String {
            return this.description
        }

        override fun start() {
            this@GrandpaSwimming.trackController.setAnimation(
                0,
                "swimming/idle", true
            )
        }
    }

    inner class FloatAction(private val facing: Int) : Transition() {
        private val description = "surface"
        override fun describe(): String {
            return this.description
        }

        override fun onTick(dt: Float) {
            splashLoop.setAlpha(0f)
            val entry = actor.tracks[0]
            // A missing entry also ends the action, so it cannot wait forever.
            if (entry == null || entry.isComplete()) {
                this.finish()
            }
        }

        override fun start() {
            setDirection(this.facing)
            this@GrandpaSwimming.trackController.setAnimation(0, "swimming/float", false)
            splash.setWorldX(actor.getWorldX())
            // The splash sits at height 10 and one unit nearer in z than the actor.
            splash.setWorldY(10f)
            splash.setWorldZ(actor.getWorldZ() - 1f)
            splash.spine.getState().setAnimation(0, "animation2", false)
        }
    }

    inner class DiveAction : Transition() {
        private val description = "dive"
        override fun describe(): String {
            return this.description
        }
        override fun onTick(dt: Float) {
            splashLoop.setAlpha(0f)
            val entry = actor.tracks[0]
            if (entry == null || entry.isComplete()) {
                this.finish()
                return
            }
        }

        override fun start() {
            this@GrandpaSwimming.trackController.setAnimation(
                0,
                "swimming/dive", false
            )
            splash.setWorldX(actor.getWorldX())
            splash.setWorldY(10f)
            splash.setWorldZ(actor.getWorldZ() - 1f)
            // The splash track is cleared and the splash queued with a 0.6 delay, so it plays
            // later in the dive, not at its start.
            splash.spine.getState().clearTrack(0)
            splash.spine.getState().addAnimation(0, "animation2", false, 0.6f)
        }
    }

    inner class ComeAshoreAction : Transition() {
        private val description = "comeAshore"
        override fun describe(): String {
            return this.description
        }

        override fun onTick(dt: Float) {
            // Only while climbing out does he drift toward negative x, 33 × 1.5625, about 52 units
            // per second.
            val current = spineObject.getState().getCurrent(0)
            if (current?.getAnimationName() == "swimming/get_out_of_water") {
                actor.setWorldX(
                    actor.getWorldX() - dt * 33f * 1.5624999f
                )
            }
            val entry = actor.tracks[0]
            // Unlike the other transitions, a missing track entry does not end this one.
            if (entry != null) {
                if (entry.isComplete()) this.finish()
            }
        }

        override fun start() {
            val scriptQueue = this@GrandpaSwimming.scriptQueue
            // Sets velocity x and z, indices 0 and 2, to zero so inertia carries nothing into the
            // climb out.
            var velocity = scriptQueue.velocity
            val zero = Vector2(0f)
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
            this@GrandpaSwimming.trackController.setAnimation(
                0,
                "swimming/get_out_of_water", false
            )
            this@GrandpaSwimming.trackController.addAnimation(
                0, "swimming/shake_after_water",
                false, true
            )
        }
    }

    inner class TryWaterAction : Transition() {
        private val description = "try_water"
        override fun describe(): String {
            return this.description
        }

        override fun onTick(dt: Float) {
            splashLoop.setAlpha(0f)
            val entry = actor.tracks[0]
            if (entry == null || entry.isComplete()) {
                this.finish()
            }
        }

        override fun start() {
            // Even odds between the two water-testing animations.
            if (randomSource.nextBoolean()) {
                this@GrandpaSwimming.trackController.setAnimation(
                    0,
                    "swimming/testing_water", false
                )
            } else {
                this@GrandpaSwimming.trackController.setAnimation(
                    0,
                    "swimming/testing_water2", false
                )
            }
        }
    }

    inner class HomeRunOutAction : Transition() {
        /**
         * Clears the door pseudo-depth set in start once the run-out ends.
         */
        override fun finish() {
            super.finish()
            actor.setPseudoZ(Float.NaN)
        }

        private val description = "homeRunOut"
        override fun describe(): String {
            return this.description
        }

        override fun onTick(dt: Float) {
            val entry = this@GrandpaSwimming.actor.tracks.get(0)
            if (entry == null) {
                this.finish()
                return
            }
            // Total length is elapsed plus remaining time; the action ends 0.6 before the end,
            // e.g. after 1.4 of a 2.0 clip, so the next move blends in early.
            val duration = entry.getTrackTime() + entry.getTrackRemainingTime()
            if (entry.isComplete() || entry.getTrackTime() > duration - 0.6f) this.finish()
        }

        override fun start() {
            this@GrandpaSwimming.setDirection(2)
            val point = this@GrandpaSwimming.nav.getNode(2).position
            actor.setWorldX(point.data[0])
            actor.setWorldY(0f)
            actor.setWorldZ(point.data[1])
            // Depth just past the door's value, used while he comes out of the doorway.
            actor.setPseudoZ(Constants.doorPseudoZ + 1f)
            // Running out of the house spawns him, as a walk out does.
            if (!actor.isActive) actor.show()
            actor.setVisible(true)
            this@GrandpaSwimming.trackController.setAnimation(
                0,
                "home_out/home_out_run", false
            )
            // The door plays its run-out opening and then queues its idle animation.
            this@GrandpaSwimming.arena.doorController.playAnimation(
                "open_home_out_run",
                this@GrandpaSwimming.timeScale
            )
            this@GrandpaSwimming.arena.doorController.playAnimation("idle", this@GrandpaSwimming.timeScale, true)
        }
    }

    inner class JumpAction : Transition() {
        private val description = "jump"
        private var splashFrame = 0
        private lateinit var jumpEntry: SpineTrackEntry
        private val isRunPose: Boolean
            get() = this@GrandpaSwimming.actor.trackAnims.get(0).contains("run")

        override fun describe(): String {
            return this.description
        }

        private var splashed = false

        override fun onTick(dt: Float) {
            val frame = jumpEntry.getCurrentFrame()
            // Damps the carried velocity toward zero at rate 2 each frame.
            scriptQueue.dampVelocity(MutableVector2(0f), 2f, dt)
            // Splashes once, after frame 40 for the run jump or 70 for the standing jump.
            if (!splashed && frame > splashFrame) {
                splashed = true
                // The splash lands 250 units ahead in x, where he meets the water.
                splash.setWorldX(actor.getWorldX() + 250f)
                splash.setWorldY(10f)
                splash.setWorldZ(actor.getWorldZ())
                splash.setVisible(true)
                splash.spine.setAnimation(0, "animation", false, false)
                soundHelper.playSound(splashSound)
            }
            if (jumpEntry.isComplete()) {
                // Once the clip completes, x jumps forward by 234.375 (150 × 1.5625) and the swim
                // rounds start from there.
                actor.setWorldX(actor.getWorldX() + 234.37498f)
                this.finish()
            }
        }

        override fun start() {
            val entry = if (isRunPose) {
                splashFrame = 40
                this@GrandpaSwimming.trackController.play(
                    0,
                    AnimParams("swimming/jump_after_run", false, mixDuration = 0f)
                )
            } else {
                splashFrame = 70
                this@GrandpaSwimming.trackController.setAnimation(
                    0,
                    "swimming/jump_water", false
                )
            }
            // Both play calls must return a jumpEntry entry; onTick reads it every frame.
            this.jumpEntry = checkNotNull(entry)
        }
    }

    companion object {
        /**
         * Gives runSpeed for a run animation and walk speed times speedFactor for any other name
         * equal to runAnimName; every other name gets NaN.
         */
        private fun speedOf(scene: GrandpaSwimming, name: String, progress: Float): Float {
            if (name == scene.runAnimName) {
                if (name.contains("run")) return scene.actor.runSpeed
                return scene.actor.walkSpeed * scene.actor.speedFactor
            }
            return Float.NaN
        }
    }
}
