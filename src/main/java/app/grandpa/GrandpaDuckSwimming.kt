/*
 * Scripts a grandpa character acting as a rubber duck. It appears at waypoint 2, walks or runs
 * toward waypoint 18, jumps into the water with a splash, swims back and forth for a number of
 * cycles, then comes ashore and walks back to waypoint 2. onStart queues the entry and the first
 * jump. Each think call queues either one more randomized swim cycle or, once jumpsLeft reaches
 * zero, the homeward sequence. The inner Transition classes share the outer targetX and distance
 * fields, and currentAnimation, set by the mode setters, overrides the animation name and picks
 * the speed getSpeed returns.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayTask
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import sound.SoundTrack
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import spine.actor.SpineActor

class GrandpaDuckSwimming : GrandpaActivity("grandpa_duck_swimming") {
    private lateinit var duckSound: SoundTrack
    /**
     * Upper bound in milliseconds for the optional delay after sitting back, fixed once in
     * onStart.
     */
    private var cycleMillis: Long = 0
    private lateinit var splash: SpineActor
    /**
     * targetX and distance are shared by SwimMode, SlideMode and SitBackMode, and each start
     * overwrites them. Only the values written by the mode now running matter.
     */
    private var targetX = 0f
    private var distance = 0f
    /**
     * Stays null until WalkModeSetter or RunModeSetter runs. While null, getAnimationName defers
     * to the superclass and getSpeed's second branch can never match.
     */
    private var currentAnimation: String? = null
    private lateinit var splashSound: SoundTrack
    /**
     * Counted down once per swim cycle in think, so the duck swims that many cycles before heading
     * home.
     */
    private var jumpsLeft = Random.nextInt(4, 9)

    override fun getAnimationName(angleDeg: Float, forward: Boolean): String = currentAnimation ?: super.getAnimationName(angleDeg, forward)

    /**
     * The index is ignored, so every call returns the same animation pair.
     */
    override fun homeOutTransition(index: Int) = Pair("duck/home_out", "open_home_out")

    /**
     * Blends over 0.8 s into the second sitting idle and cuts instantly into any home_out
     * animation. Every other pair uses the superclass duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "duck/swimming_idle2") {
            return 0.8f
        }
        if (next.contains("home_out")) {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * Both tracks are lateinit and assigned only in onStart, so this relies on onStart having run
     * first.
     */
    override fun onDispose() {
        duckSound.stop()
        splashSound.stop()
    }

    override fun onStart() {
        splash = loadSkeleton("splash", "animation", 1f)
        // Ranges from 6000 up to just under 15000 ms. Example: nextFloat 0.5 gives (6 + 4.5) *
        // 1000 = 10500.
        cycleMillis = ((6 + randomSource.nextFloat() * 9) * 1000L).toLong()
        scriptQueue.inertiaMode = SpineActor.InertiaMode.INERTIA
        // Every speed the actor asks for is routed through getSpeed with the animation name and
        // progress.
        this.actor.setSpeedConfig { anim, progress -> getSpeed(anim, progress) }
        // Start at waypoint 2, hidden until a mode setter shows the duck
        val wp = this.nav.getNode(2)
        val pos = wp.position
        navigation.worldX = pos.data[0]
        navigation.worldZ = pos.data[1] + 2.0f
        navigation.isVisible = false
        this.splashSound = SoundTrack("village/village_splash.ogg")
        this.splashSound.preload()
        this.duckSound = SoundTrack("village/rubber_duck.ogg")
        this.duckSound.preload()
        this.grandpa.setBaseAnim(GrandpaActivity.NAKED_SKINS.random(Random))

        // With flag 1 set, the duck spawns at waypoint 18, faces direction 1 and quacks, with no
        // walk in. Otherwise about 70% of starts run in and the rest walk in.
        when {
            hasFlag(1) -> {
                this.spawn(18, 200f, 40f)
                this.setDirection(1)
                this.add(QuackMode())
            }

            Random.nextFloat() < 0.7f -> {
                setSpeed(8.0f)
                val offset = Vector2(-20f, 40f)
                prepareWalk()
                // Moved at speed 8, as the swim's run out is; RunModeSetter sets the run anim first;
                // WalkModeSetter afterwards returns to walking.
                add(RunModeSetter())
                add(ActorMove(18, offset))
                add(WalkModeSetter())
            }

            else -> {
                // WalkModeSetter goes first so the duck is visible and walking before ActorMove
                // moves it.
                val offset = Vector2(0f, 40f)
                prepareWalk()
                add(WalkModeSetter())
                add(ActorMove(18, offset))
            }
        }
        // Queued after every entry branch. JumpMode picks its jump variant from whatever track 0
        // plays when it starts.
        add(JumpMode())

    }

    /**
     * One cycle: swim to 850 past waypoint 18, maybe quack, and turn to direction 1. One in five
     * cycles then swims to 450 and stops. Otherwise it swims to 650, may slide to 250, may sit
     * back toward 850 and pause, and may quack. Each chance is an independent draw.
     */
    private fun queueSwimActions() {
        add(SwimMode(850f))

        if (Random.nextFloat() < 0.5f) {
            add(QuackMode())
        }

        add(FlipMode(1))

        if (Random.nextFloat() < 0.2f) {
            add(SwimMode(450f))
            return
        }

        add(SwimMode(650f))

        if (Random.nextFloat() < 0.5f) {
            add(SlideMode(250f))
        }

        if (Random.nextFloat() < 0.5f) {
            add(SitBackMode(850f))
            // Draws from 4000 inclusive up to cycleMillis exclusive. cycleMillis is at least 6000,
            // so the range is never empty.
            add(DelayTask(randomSource.nextLong(4000, cycleMillis)))
        }

        if (Random.nextFloat() < 0.5f) {
            add(QuackMode())
        }
    }

    /**
     * Ensures direction 1, swims to 120 past waypoint 18 and climbs out. It then walks to waypoint
     * 2, idles, plays the duck home-in pair and ends the activity.
     */
    private fun queueHomeActions() {
        if (grandpa.direction != 1) {
            add(FlipMode(1))
        }

        add(SwimMode(120f))
        add(ComeAshoreMode())
        add(WalkModeSetter())
        add(ActorMove(2, ActorMove.MoveMode.MOVE))
        add(IdleAction())
        add(
            GrandpaActor.HomeInTask(grandpa).apply {
                setAnimPair(
                    Pair("duck/home_in", "open_home_in")
                )
            }
        )
        add(EndAction())
    }

    override fun think() {
        // Heads home when the jump budget is spent; jumpsLeft starts at 4 to 8 swim cycles.
        if (jumpsLeft == 0) {
            this.queueHomeActions()
        } else {
            // Each cycle begins by facing direction 2. FlipMode finishes at once if the duck
            // already faces that way.
            this.add(FlipMode(2))
            this.queueSwimActions()
            --jumpsLeft
        }
    }

    internal inner class QuackMode : Transition() {
        override fun onTick(dt: Float) {
            // The scale is lowered to 0.2 only for this one update call and restored afterwards,
            // so other transitions see the original value.
            val saved = scriptQueue.scale
            scriptQueue.scale = 0.2f
            simpleStateUpdateWaitTrack(0, dt)
            scriptQueue.scale = saved
        }

        override fun start() {
            // Throws if no track entry comes back. The listener plays the quack sound on every
            // "snd" event of this animation.
            val entry = this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/krya_krya", false)
                ?: error("Required value was null.")
            entry.listener = { state, eventType, trackEntry, eventName ->
                if (eventType == SpineTrackEntry.EVENT && eventName == "snd") {
                    soundHelper.playSound(duckSound)
                }
            }
        }

        override fun describe() = "duckQuack"
    }

    internal inner class FlipMode(private val targetDirection: Int) : Transition() {
        override fun onTick(dt: Float) {
            // While turning, velocity eases toward zero at rate 0.2.
            scriptQueue.approach(Vector2(0f), 0.2f, dt)
        }

        override fun start() {
            // Already facing the target, the flip ends without playing anything.
            if (this@GrandpaDuckSwimming.direction == targetDirection) {
                finish()
                return
            }

            val entry =
                this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/rotation", false)
            // Direction changes only once the first rotation completes. A second rotation with
            // different AnimParams then plays with zero mix, so there is no blend between the two.
            entry?.runOnComplete {
                this@GrandpaDuckSwimming.setDirection(targetDirection)
                val rotationRev =
                    trackController.setAnimation(0, AnimParams("duck/rotation", false, false, true))
                rotationRev?.mixDuration = 0f
                rotationRev?.runOnComplete {
                    // finish is posted to the renderer with runLater instead of being called
                    // inside the track callback.
                    landscapeView.getRenderer().runLater { finish() }
                }
            }
        }

        override fun describe() = "duckFlip"
    }

    internal inner class SlideMode(private val offset: Float) : Transition() {
        override fun onTick(dt: Float) {
            // No push is applied. The duck coasts on its remaining velocity, which decays toward
            // zero at rate 0.3.
            scriptQueue.approach(Vector2(0f), 0.3f, dt)
            // Ends on whichever comes first: passing targetX in the travel direction, or x speed
            // dropping below 0.1. Example: a duck at 900 with target 350 has distance -550 and
            // ends once worldX ≤ 350 or it slows to a stop.
            val reached = (this@GrandpaDuckSwimming.distance > 0f && navigation.worldX >= this@GrandpaDuckSwimming.targetX) ||
                    (this@GrandpaDuckSwimming.distance < 0f && navigation.worldX <= this@GrandpaDuckSwimming.targetX) ||
                    abs(scriptQueue.velocity.data[0]) < 0.1f
            if (reached) {
                this.finish()
            }
        }

        override fun start() {
            val wp = this@GrandpaDuckSwimming.nav.getNode(18)
            val pos = wp.position
            this@GrandpaDuckSwimming.targetX = pos.data[0] + offset
            this@GrandpaDuckSwimming.distance = this@GrandpaDuckSwimming.targetX - navigation.worldX
            this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/swimming_idle", true)
        }

        override fun describe() = "duckSlide"
    }

    internal inner class SwimMode(private val offset: Float) : Transition() {
        override fun onTick(dt: Float) {
            // Velocity magnitude: baseSpeed * speedFactor * 2.5, not from the SwimMode offset, which
            // only sets where the swim stops.
            scriptQueue.approach(Vector2(this@GrandpaDuckSwimming.actor.baseSpeed * this@GrandpaDuckSwimming.actor.speedFactor * 2.5f * sign(this@GrandpaDuckSwimming.distance), 0f), 2.0f, dt)
            // The finish tests compare worldX with targetX on the side given by distance's sign,
            // so overshooting still ends the swim.
            if (this@GrandpaDuckSwimming.distance > 0f && navigation.worldX >= this@GrandpaDuckSwimming.targetX) {
                this.finish()
                return
            }

            if (this@GrandpaDuckSwimming.distance < 0f && navigation.worldX <= this@GrandpaDuckSwimming.targetX) {
                this.finish()
            }
        }

        override fun start() {
            val wp = this@GrandpaDuckSwimming.nav.getNode(18)
            val pos = wp.position
            this@GrandpaDuckSwimming.targetX = pos.data[0] + this.offset
            // distance holds only the signed distance to targetX; its sign picks the swim direction
            // and the finish test, and its size is never used. Example: waypoint x 100, offset
            // 850, duck at 300 gives targetX 950 and distance 650, so the duck swims toward +x.
            this@GrandpaDuckSwimming.distance = this@GrandpaDuckSwimming.targetX - navigation.worldX
            this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/swimming", true)
        }

        override fun describe() = "duckSwim"
    }

    internal inner class WalkModeSetter : Transition() {
        /**
         * Finishes within start, so it only switches mode and shows the duck. The same holds for
         * RunModeSetter.
         */
        override fun start() {
            this@GrandpaDuckSwimming.navigation.isVisible = true
            this@GrandpaDuckSwimming.startWalking()
            this@GrandpaDuckSwimming.currentAnimation = "duck/walk"
            finish()
        }

        override fun describe() = "duckSetModeWalk"
    }

    internal inner class RunModeSetter : Transition() {
        override fun start() {
            this@GrandpaDuckSwimming.navigation.isVisible = true
            this@GrandpaDuckSwimming.startRunning()
            this@GrandpaDuckSwimming.currentAnimation = "duck/run"
            finish()
        }

        override fun describe() = "duckSetModeRun"
    }

    internal inner class SitBackMode(private val offset: Float) : Transition() {
        /**
         * Moves like SlideMode but loops swimming_idle2, which getBlendDuration blends in over 0.8
         * s.
         */
        override fun onTick(dt: Float) {
            scriptQueue.approach(Vector2(0f), 0.3f, dt)
            val reached = (this@GrandpaDuckSwimming.distance > 0f && navigation.worldX >= this@GrandpaDuckSwimming.targetX) ||
                    (this@GrandpaDuckSwimming.distance < 0f && navigation.worldX <= this@GrandpaDuckSwimming.targetX) ||
                    abs(scriptQueue.velocity.data[0]) < 0.1f
            if (reached) {
                this.finish()
            }
        }

        override fun start() {
            val wp = this@GrandpaDuckSwimming.nav.getNode(18)
            val pos = wp.position
            this@GrandpaDuckSwimming.targetX = pos.data[0] + offset
            this@GrandpaDuckSwimming.distance = this@GrandpaDuckSwimming.targetX - navigation.worldX
            this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/swimming_idle2", true)
        }

        override fun describe() = "duckSitBack"
    }

    internal inner class ComeAshoreMode : Transition() {
        override fun onTick(dt: Float) {
            val entry = this@GrandpaDuckSwimming.spineObject.state.getCurrent(0)
            if (entry?.animationName == "duck/get_out_of_water") {
                // Climbing out moves the duck toward -x at 33 units per second. Example: a 2 s
                // climb shifts it 66 units.
                navigation.worldX -= 33f * dt
            }

            val trackEntry = this@GrandpaDuckSwimming.actor.tracks[0]
            // Ends when the actor's track 0 entry reports completion, not when this animation's
            // name changes.
            if (trackEntry != null && trackEntry.isComplete) {
                finish()
            }
        }

        override fun start() {
            // Clears the x and z velocity components (data 0 and 2) so no queued motion carries
            // into climbing out.
            val vel = this@GrandpaDuckSwimming.scriptQueue.velocity
            val source = Vector2(0f)
            vel.data[0] = source.data[0]
            vel.data[2] = source.data[1]
            this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/get_out_of_water", false)
        }

        override fun describe() = "duckComeAshore"
    }

    internal inner class JumpMode : Transition() {
        /**
         * splashPlayed makes the splash happen at most once per jump.
         */
        private var splashPlayed = false
        private var splashFrame = 0
        private lateinit var jumpTrack: SpineTrackEntry

        override fun onTick(dt: Float) {
            val frame = jumpTrack.currentFrame
            val velFactor =
                if (isRunning() || frame >= 45 || frame >= 25.0f) 2.0f else 0.0f
            val speedVec = Vector2(velFactor * this@GrandpaDuckSwimming.actor.baseSpeed * this@GrandpaDuckSwimming.actor.speedFactor, 0f)
            scriptQueue.approach(speedVec, 2.0f, dt)
            // Show the splash and play its sound once the jump passes the splash frame
            if (frame > splashFrame && !splashPlayed) {
                splashPlayed = true
                // The splash is placed 50 units further along x, at height 10 and one unit less in
                // z.
                this@GrandpaDuckSwimming.splash.worldX = navigation.worldX + 50f
                this@GrandpaDuckSwimming.splash.worldY = 10f
                this@GrandpaDuckSwimming.splash.worldZ = navigation.worldZ - 1f
                soundHelper.playSound(this@GrandpaDuckSwimming.splashSound)
                this@GrandpaDuckSwimming.splash.isVisible = true
                // Clearing the track first restarts the splash animation from its start, even if a
                // previous splash is still playing.
                this@GrandpaDuckSwimming.splash.spine.state.clearTrack(0)
                this@GrandpaDuckSwimming.splash.spine.state.setAnimation(0, "animation", false)
            }

            if (jumpTrack.isComplete) {
                finish()
            }
        }

        override fun start() {
            jumpTrack = if (isRunning()) {
                // The running jump's splash comes at frame 40 and the standing jump's at frame 70.
                splashFrame = 40
                this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/jump_after_run", false)
                    ?: error("Required value was null.")
            } else {
                splashFrame = 70
                this@GrandpaDuckSwimming.trackController.setAnimation(0, "duck/jump_water", false)
                    ?: error("Required value was null.")
            }
        }

        fun isRunning(): Boolean {
            // Counts as running when track 0's animation name contains "run".
            val cur = this@GrandpaDuckSwimming.actor.trackAnims[0]
            return cur.contains("run")
        }

        override fun describe() = "jump"
    }

    /**
     * Quacking moves at 0.1. The current mode animation uses runSpeed if its name contains "run",
     * otherwise baseSpeed times speedFactor. Any other name returns NaN.
     */
    private fun getSpeed(animation: String, progress: Float): Float = when (animation) {
        "duck/krya_krya" -> 0.1f
        currentAnimation -> if (animation.contains("run")) this.actor.runSpeed else this.actor.baseSpeed * this.actor.speedFactor
        else -> Float.NaN
    }
}
