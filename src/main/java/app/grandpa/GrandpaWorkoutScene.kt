/*
 * Builds a grandpa workout scene that dresses the character, picks where the actor stands and
 * queues a randomized exercise routine. In onInit the base skin is chosen from the season and
 * headwear. In onStart every clip's speed is routed through wheelSpeedFor, and then either the
 * autumn wheel-and-slopes pair or one of three routines chosen by variant is queued. PoseSetup
 * places the actor on a navigation node. The wheel and moonwalk transitions drive clips on track
 * 0. The two moonwalk transitions share basePosition and moonwalkEntry, so the right pass must
 * start before the left one.
 */
package app.grandpa

import app.script.LevelActorBase
import app.script.Target
import character.Clothing.HeadwearType
import util.DirectionMath
import random.RandomSource
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import script.ActorScript
import spine.actor.SpineActor
import animation.transition.IdleTask
import animation.transition.Transition
import village.action.ActorUtil.TurnAction
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class GrandpaWorkoutScene(val variant: Int) : GrandpaActivity("grandpa_workout") {
    var season: String? = null
    private lateinit var moonwalkEntry: SpineTrackEntry
    private var basePosition: Vector2 = Vector2()
    /**
     * The target is built once, on first use. PoseSetup reads season and variant in its
     * initializer, so season should be set before the first getPlayTarget call.
     */
    private val poseLazy = lazy { PoseSetup() }
    override fun getPlayTarget(): Target
        = poseLazy.value

    /**
     * The seven lotos clips are never allowed as base animations, and every other clip defers to
     * the base class.
     */
    override fun canUseBaseAnim(baseAnim: String): Boolean {
        if (baseAnim !in listOf("fitness/lotos_face_finish",
                        "fitness/lotos_position_start",
                        "fitness/lotos_position_idle",
                        "fitness/lotos_position_finish",
                        "fitness/lotos_face_start",
                        "fitness/lotos_face_idle",
                        "fitness/lotos_face_idle_levetation")) {
            return super.canUseBaseAnim(baseAnim)
        }
        return false
    }

    override fun onInit() {
        // Choose suitable base animation according to season and headwear
        let {
            if (season == "autumn") {
                "naked_flowers"
            } else {
                when (mood.activeWear) {
                    // A naked grandpa gets a new random skin from NAKED_SKINS on each init, while
                    // headband and winter hat map to fixed skins.
                    HeadwearType.NAKED -> GrandpaActivity.NAKED_SKINS.random(Random)
                    HeadwearType.HEADBAND -> "sport"
                    HeadwearType.WINTER_HAT -> "sport2"
                }
            }
        }.let {
            grandpa.setBaseAnim(it)
        }
    }

    override fun onStart() {
        // Every clip's speed is asked of wheelSpeedFor, so only the three wheel clips get custom
        // speeds.
        actor.setSpeedConfig { name, progress -> wheelSpeedFor(name, progress) }

        if (season == "autumn") {
            // Returns before endPlanning, so the autumn sequence is queued without that call.
            playWheelSlopes()
            return
        }
        // A variant outside 0 to 2 queues no exercises, but endPlanning still runs.
        when (variant) {
            0 -> playWorkout()
            1 -> playRandomWorkout()
            2 -> playLotosPose()
        }
        endPlanning()
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        // Every clip listed in idleAnimations resolves to the "rotation/0" walk animation.
        return if (walkAnim in idleAnimations) {
            "rotation/0"
        } else {
            super.resolveWalkAnim(walkAnim, forward)
        }
    }

    private fun playWheelSlopes() {
        // With 0 rotations the idle loop in WheelAnimation.start is empty, so only the start and
        // finish wheel clips play.
        add(WheelAnimation(0))
        add(IdleTask("fitness/slopes"))
    }

    private fun playRandomWorkout() {
        // A local generator seeded once from RandomSource drives the repeat counts and the sweat
        // rolls of this routine.
        val random = Random(RandomSource.nextInt())
        var step = 0
        // Each of the seven exercises runs exactly once, in a shuffled order.
        for (mode in (0..6).shuffled()) {
            when (mode) {
                0 -> {
                    // press
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/press_start"))
                    // The upper bound is exclusive, so the press repeats 3 to 6 times.
                    val iterations = random.nextInt(3, 7)
                    for (i in 0 until iterations) {
                        add(IdleTask("fitness/press_anmation", true))
                    }
                    add(IdleTask("fitness/press_finish", true))
                }
                1 -> {
                    // plank
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/workout_plank_start"))
                    // The plank idle repeats 2 to 5 times.
                    val iterations = random.nextInt(2, 6)
                    for (i in 0 until iterations) {
                        add(IdleTask("fitness/workout_plank_idle", true))
                    }
                    add(IdleTask("fitness/workout_plank_finish", true))
                }
                2 -> {
                    // slopes
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/slopes"))
                }
                3 -> {
                    // wheel
                    val iterations = random.nextInt(1, 3)
                    addCallbackLater { setInertiaOn() }
                    add(TurnAction(2))
                    add(WheelAnimation(iterations))
                    add(TurnAction(1))
                    add(WheelAnimation(iterations))
                    addCallbackLater { setInertiaOff() }
                }
                4 -> {
                    // sit-ups
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/sit_up1"))
                }
                5 -> {
                    // moon walk
                    add(TurnAction(1))
                    // The right pass must come first, because it records basePosition and the
                    // first moonwalkEntry, which the left pass reads.
                    add(MoonwalkRightAnimation())
                    add(MoonwalkLeftAnimation())
                }
                6 -> {
                    // head stand
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/headstand"))
                }
            }
            // sweat
            if (step >= 1 && random.nextFloat() > 0.4f) {
                add(IdleTask("mini_scene/sweat"))
            }
            step++
        }
        add(IdleTask("fitness/breath_after_workout", true))
    }

    private fun playWorkout() {
        var step = 0

        // Each of the four workout clips runs once, in a shuffled order.
        for (mode in (0..3).shuffled()) {
            when (mode) {
                0 -> {
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/workout_1"))
                }
                1 -> {
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/workout_2"))
                }
                2 -> {
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/workout_3"))
                }
                3 -> {
                    add(TurnAction(DirectionMath.randomDirection()))
                    add(IdleTask("fitness/workout_4"))
                }
            }
            // sweat
            if (step >= 1 && randomSource.nextFloat() > 0.4f) {
                add(IdleTask("mini_scene/sweat"))
            }
            step++
        }
        add(IdleTask("fitness/breath_after_workout", true))
    }

    private fun playLotosPose() {
        val random = Random(RandomSource.nextInt())
        // Shuffling two stages and taking two runs both lotos stages, in a random order.
        for (stage in (0..1).shuffled().take(2)) {
            when (stage) {
                0 -> {
                    add(IdleTask("fitness/lotos_position_start"))
                    // There are 4 or 5 idle loops, since the upper bound is exclusive.
                    val iterations = random.nextInt(4, 6)
                    for (i in 0 until iterations) {
                        add(IdleTask("fitness/lotos_position_idle", true))
                    }
                    add(IdleTask("fitness/lotos_position_finish", true))
                }
                1 -> {
                    add(IdleTask("fitness/lotos_face_start"))
                    val iterations = random.nextInt(4, 6)
                    for (i in 0 until iterations) {
                        add(IdleTask("fitness/lotos_face_idle", true))
                    }
                    // nextInt(10) < 8 holds for 8 of 10 values, so levitation is added 80% of the
                    // time. Otherwise one more plain idle loop is added.
                    if (random.nextInt(10) < 8) {
                        add(IdleTask("fitness/lotos_face_idle_levetation", true))
                    } else {
                        add(IdleTask("fitness/lotos_face_idle", true))
                    }
                    add(IdleTask("fitness/lotos_face_finish", true))
                }
            }
        }
    }

    /**
     * resolveWalkAnim maps these clips to "rotation/0".
     */
    private val idleAnimations = arrayOf(
            "fitness/wheel/wheel_idle",
            "fitness/wheel/wheel_start",
            "fitness/wheel/wheel_finish",
            "fitness/lotos_face_finish",
            "mini_scene/sweat",
            "fitness/headstand",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_finish",
            "fitness/workout_plank_finish",
            "fitness/slopes",
            "fitness/sit_up1",
            "fitness/moon_walk",
            "fitness/press_start",
            "fitness/workout_plank_start",
            "fitness/breath_after_workout",
            "fitness/lotos_position_start",
            "fitness/lotos_position_idle",
            "fitness/lotos_position_finish",
            "fitness/lotos_face_start",
            "fitness/lotos_face_idle",
            "fitness/lotos_face_idle_levetation")

    /**
     * The wheel case of playRandomWorkout calls these two helpers through queued callbacks.
     */
    private fun setInertiaOn() {
        scriptQueue.setInertiaMode(SpineActor.InertiaMode.INERTIA)
    }

    private fun setInertiaOff() {
        scriptQueue.setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
    }

    /**
     * Returns NaN for any clip other than the three wheel clips.
     */
    private fun wheelSpeedFor(name: String, progress: Float): Float {
        var resultSpeed = Float.NaN

        // With speedScale 1, wheel_start runs at 0.5 and wheel_idle at 2. wheel_finish runs at 2
        // while its progress is below 0.6 and at 0 after that.
        when (name) {
            "fitness/wheel/wheel_start" -> resultSpeed = actor.speedScale * 0.5f
            "fitness/wheel/wheel_idle" -> resultSpeed = actor.speedScale * 2
            "fitness/wheel/wheel_finish" -> {
                // The finish clip keeps double speed only while its progress is below 0.6,
                // otherwise it stops at 0.
                if (progress < 0.6f) {
                    resultSpeed = actor.speedScale * 2
                } else {
                    resultSpeed = 0f
                }
            }
        }
        return resultSpeed
    }

    // POSE
    private inner class PoseSetup : LevelActorBase() {

        /**
         * Placement order: autumn stands on node 0. Otherwise variant 2 stands on node 8 half the
         * time. Otherwise node 5 is used half the time, shifted toward node 9, and node 9 is used
         * in the remaining case. The node 8 roll only consumes a random value when variant is 2.
         */
        init {
            val onPoint8 = variant == 2 && this@GrandpaWorkoutScene.randomSource.nextInt(2) == 0
            val seasonAutumn = season == "autumn"
            val node: Int

            if (seasonAutumn) {
                val point0 = nav.getNode(0).position
                val point2 = nav.getNode(2).position
                // The z offset is a quarter of the difference between the second coordinates of
                // node 0 and node 2.
                zOffset = ((point0.data[1] - point2.data[1]) * 0.25f)
                node = 0
            } else if (onPoint8) {
                node = 8
            } else if (this@GrandpaWorkoutScene.randomSource.nextInt(2) != 0) {
                // The factor lies in [0.2, 0.5). For example, node 5 at (0, 0), node 9 at (100,
                // 40) and a factor of 0.3 give offsets x 30 and z 12.
                val factor = this@GrandpaWorkoutScene.randomSource.nextFloat() * 0.3f + 0.2f
                val point9 = nav.getNode(9).position
                val point5 = nav.getNode(5).position
                val offset = point9.minus(point5).times(factor)
                xOffset = offset.data[0]
                zOffset = offset.data[1]
                node = 5
            } else {
                node = 9
            }
            nodeId = node
            direction = 1
        }

        override fun createScript(): ActorScript {
            // The actor's script is the enclosing scene, so this scene's queue drives it.
            return this@GrandpaWorkoutScene
        }
    }

    // TRANSITIONS

    inner class WheelAnimation(private val rotations: Int) : Transition() {

        /**
         * For example, 2 rotations describe as "wheel(2)".
         */
        private val animationName = "wheel($rotations)"
        override fun describe(): String {
            return animationName
        }

        override fun start() {
            scriptQueue.setInertiaMode(SpineActor.InertiaMode.INERTIA)
            val velocity = scriptQueue.velocity
            val zero = Vector2(0f)
            // Only the x and z components (indices 0 and 2) of the velocity are cleared, and index
            // 1 is left as it is.
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]

            // setAnimation replaces whatever is on track 0. Then |rotations| idle clips and the
            // finish clip are queued behind it, so 2 rotations play start, idle, idle, finish.
            trackController.setAnimation(0, "fitness/wheel/wheel_start", false)
            for (i in 1..abs(rotations)) {
                trackController.play(0, AnimParams("fitness/wheel/wheel_idle", false, queue = true))
            }
            trackController.play(0, AnimParams("fitness/wheel/wheel_finish", false, queue = true))
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
        }
    }

    inner class MoonwalkLeftAnimation : Transition() {

        private val animationName = "moonwalkL"

        override fun describe(): String {
            return animationName
        }

        override fun start() {
            // Queued after the right leg's clips, so moonwalkEntry now points to this second pass.
            val entry = checkNotNull(this@GrandpaWorkoutScene.trackController.play(0, AnimParams("fitness/moon_walk", false, queue = true)))
            moonwalkEntry = entry

            val trackEnding = trackController.play(0, AnimParams("rotation/0", false, queue = true))
            // When the trailing "rotation/0" clip completes, the actor faces direction 1 and this
            // transition finishes.
            trackEnding?.runOnComplete { finishMoonwalk(this) }
        }

        override fun onTick(deltaTime: Float) {
            val start = basePosition
            // The left pass moves the actor back from 70 units right of basePosition to
            // basePosition itself. With base x 100 and progress 0.25 it gives 170 + (100 − 170) ×
            // 0.25 = 152.5.
            val end = start.plus(Vector2(70f, 0f))
            val entry = moonwalkEntry
            val trackTime = entry.trackTime
            // Fraction of the entry played, clamped to [0, 1]; for example 1s played with 3s left
            // gives 0.25.
            val progress = min(max(trackTime / (entry.trackRemainingTime + trackTime), 0f), 1f)
            actor.worldX = end.data[0] + (start.data[0] - end.data[0]) * progress
        }
    }

    inner class MoonwalkRightAnimation : Transition() {
        private val animationName = "moonwalkR"
        override fun describe(): String {
            return animationName
        }

        override fun start() {
            // basePosition is captured only here, and the left pass reuses it, so the actor ends
            // where the right pass began.
            basePosition = worldPosition

            // setAnimation starts the clip at once instead of queuing it, and checkNotNull throws
            // IllegalStateException if no entry comes back.
            val entry = checkNotNull(trackController.setAnimation(0, "fitness/moon_walk", false))
            moonwalkEntry = entry

            val trackEnding = trackController.play(0, AnimParams("rotation/0", false, queue = true))
            // When the trailing "rotation/0" clip completes, the actor faces direction 2 and this
            // transition finishes.
            trackEnding?.runOnComplete { finishMoonwalk(this) }

            val velocity = scriptQueue.velocity
            val zero = Vector2(0f)
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
        }

        override fun onTick(deltaTime: Float) {
            val start = basePosition
            val end = start.plus(Vector2(70f, 0f))
            val entry = moonwalkEntry
            val trackTime = entry.trackTime
            val progress = min(max(trackTime / (entry.trackRemainingTime + trackTime), 0f), 1f)
            // Moves from the start point to 70 units to the right as the entry plays.
            actor.worldX = start.data[0] + (end.data[0] - start.data[0]) * progress
        }
    }

    /**
     * The overload is picked by transition type: the left pass ends facing 1 and the right pass
     * ends facing 2.
     */
    private fun finishMoonwalk(animation: MoonwalkLeftAnimation) {
        setDirection(1)
        animation.finish()
    }

    private fun finishMoonwalk(animation: MoonwalkRightAnimation) {
        setDirection(2)
        animation.finish()
    }

    companion object
}
