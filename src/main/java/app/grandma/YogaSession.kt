/*
 * Runs a randomized yoga routine for grandma as a chain of queued scripts. Each update picks the
 * current or the other pose, removes a random exercise factory from that pose's list in posePlan,
 * and queues a PoseTransition followed by that exercise. The session ends after maxRepetitions
 * exercises or once both lists are empty. The pose field holds the current body pose and is
 * changed only by the callback a PoseTransition queues. The play target is a lazily created
 * YogaCountdown whose createScript returns this session.
 */
package app.grandma

import script.ActorScript
import app.script.LevelActorBase
import app.script.RandomRepeatScript
import app.script.ScriptSpineActor
import app.script.Target
import log.Log
import util.DirectionMath
import rs.core.p
import util.RandomUtil
import kotlin.random.Random

/**
 * Randomized yoga session for grandma.
 */
class YogaSession: MilkCarrierActor("grandma_yoga") {
    companion object {
        /**
         * The array order defines the cycle computeNextPose follows; with two entries the next of
         * "stand" is "sit" and the next of "sit" is "stand".
         */
        private val POSES = arrayOf("stand", "sit")

        /**
         * Returns the entry after pose, wrapping to the start; check throws IllegalStateException
         * for any string not in POSES, so callers must pass a POSES entry.
         */
        private fun computeNextPose(pose: String): String {
            val index = POSES.indexOf(pose)
            check(index != -1)

            // Example: "sit" has index 1, and (1 + 1) % 2 = 0 gives "stand".
            val nextIndex = (index + 1) % POSES.size
            return POSES[nextIndex]
        }
    }

    /**
     * Must always be a key of both POSES and posePlan, because onUpdate looks it up in each.
     */
    private var pose = "stand"

    val stepSize: Float get() = 0.10f

    override fun getPlayTarget(): Target = lazyPlace.value

    /**
     * Counts exercises queued by onUpdate and is compared with maxRepetitions.
     */
    private var repetitions: Int = 0
    private val maxRepetitions: Int = 5

    /**
     * Exercise factories per pose, removed as they are drawn, so each exercise runs at most once
     * per session and the lists shrink toward empty. Keys must match POSES, because getValue
     * throws for a missing key.
     */
    private val posePlan: Map<String, MutableList<() -> ScriptSpineActor>> =
        mapOf(
            "stand" to mutableListOf<() -> ScriptSpineActor>(
                { StandPose() },
                { StandPoseTwo() },
                { StandPoseThree() },
                { StandPoseFour() }
            ),
            "sit" to mutableListOf<() -> ScriptSpineActor>(
                { SitPoseOne() },
                { SitPose() }
            )
        )

    /**
     * Created on first access through [getPlayTarget].
     */
    private val lazyPlace = lazy { YogaCountdown() }

    /**
     * If grandma is already standing, the transition stops at once; otherwise the sit end clip is
     * queued before yoga/end.
     */
    override fun onExit() {
        // Return to standing, then play the closing animation
        this.addScript(PoseTransition("stand"))
        this.addPlayAnimationBlendless("yoga/end")
    }

    /**
     * Accepts every base animation.
     */
    override fun canUseBaseAnim(baseAnim: String): Boolean {
        return true
    }

    override fun onStart() {
        this.addPlayAnimationBlendless("yoga/start")
    }

    /**
     * Reapplies the yoga base animation each time the session resumes.
     */
    override fun onResume() {
        this.grandma.setBaseAnim("yoga")
    }

    override fun onUpdate() {
        if (this.pose == "stand" && Random.nextFloat() < 0.2f) {
            this.addScript(IdleTransition())
        }

        val pose = this.pose
        val nextPose = computeNextPose(this.pose)
        p("pose=$pose, nextPose=$nextPose, pose.size=${posePlan.getValue(pose).size}, nextPose.size=${posePlan.getValue(nextPose).size}")
        // Move on to the next pose when this one is used up, or at random while the next one has exercises left
        val effectivePose = if (posePlan.getValue(pose).isEmpty() || (!posePlan.getValue(nextPose).isEmpty() && Random.nextFloat() < 0.5f)) {
            nextPose
        } else {
            pose
        }

        // Run a random exercise
        val exercises = posePlan.getValue(effectivePose)
        val randomIndex = RandomUtil.randomIndex(exercises)
        // Reached only when both lists are empty; logs the counter and ends planning without
        // queuing anything.
        if (exercises.isEmpty()) {
            Log.put("exerciseCounter", repetitions)
            Log.warn("No exercises to run")
            this.endPlanning()
            return
        }

        // The factory leaves the list before it is invoked, so the same exercise cannot be drawn
        // again.
        val exercise = exercises.removeAt(randomIndex).invoke()

        // The transition is queued ahead of the exercise, so the body reaches effectivePose first;
        // it does nothing when no change is needed.
        this.addScript(PoseTransition(effectivePose))
        this.addScript(exercise)

        this.repetitions++

        if (this.repetitions >= maxRepetitions) {
            this.endPlanning()
        }
    }

    /**
     * Plays the yoga idle clip once and then ends its own planning.
     */
    private open inner class IdleTransition: ScriptSpineActor("idle") {
        override fun onStart() {
            this.addPlayAnimationBlendless("yoga/idle")
            this.endPlanning()
        }
    }

    /**
     * Compares the session's pose when this script starts, not when it is created. Only stand to
     * sit and sit to stand have clips.
     */
    private open inner class PoseTransition(private val targetPose: String): ScriptSpineActor("idle") {
        override fun onStart() {
            if (this@YogaSession.pose == this.targetPose) {
                this.stop()
                return
            }

            if (this@YogaSession.pose == "stand" && this.targetPose == "sit") {
                this.addPlayAnimationBlendless("yoga/${this.targetPose}/start")
            } else if (this@YogaSession.pose == "sit" && this.targetPose == "stand") {
                // pose is "sit" here, so this plays yoga/sit/end.
                this.addPlayAnimationBlendless("yoga/${this@YogaSession.pose}/end")
            }
            // The pose is assigned through addCallbackLater rather than directly, so it changes
            // only when that callback runs.
            this.addCallbackLater { this@YogaSession.pose = this.targetPose }
            this.endPlanning()
        }
    }

    /**
     * Example: ("sit", 2, "fatality/end") gives "yoga/sit/pose_2/fatality/end".
     */
    protected fun buildAnimName(pose: String, poseIndex: Int, name: String) = "yoga/$pose/pose_$poseIndex/$name"

    /**
     * Binds a pose and pose index so subclasses name clips by segment alone.
     */
    private abstract inner class PoseBase(private val pose: String, private val poseIndex: Int): RandomRepeatScript() {
        protected fun playSegment(name: String): Unit
                = this.addPlayAnimationBlendless(this@YogaSession.buildAnimName(this.pose, this.poseIndex, name))
    }

    /**
     * Plays start once, idle on each update and end on exit; subclasses only set chance and reps.
     */
    private abstract inner class TimedPose(pose: String, poseIndex: Int): PoseBase(pose, poseIndex) {
        override fun onStart() {
            this.playSegment("start")
        }

        override fun onUpdate() {
            this.playSegment("idle")
        }

        override fun onExit() {
            this.playSegment("end")
        }
    }

    /**
     * Its idle segment gets a random direction suffix, "idle_" plus DirectionMath's name for the
     * direction.
     */
    private inner class StandPose: PoseBase("stand", 1) {
        init {
            this.chance = 0.2f
            this.reps = 2
        }

        override fun onStart() {
            this.playSegment("start")
        }

        override fun onUpdate() {
            this.playSegment("idle_" + DirectionMath.toName(DirectionMath.randomDirection()))
        }

        override fun onExit() {
            this.playSegment("end")
        }
    }

    private inner class StandPoseTwo: TimedPose("stand", 2) {
        init {
            this.chance = 0.8f
            this.reps = 2
        }
    }

    private inner class StandPoseThree: TimedPose("stand", 3) {
        init {
            this.chance = 0.9f
            this.reps = 1
        }
    }

    private inner class StandPoseFour: TimedPose("stand", 4) {
        init {
            this.chance = 0.9f
            this.reps = 1
        }
    }

    private inner class SitPoseOne: TimedPose("sit", 1) {
        init {
            this.chance = 0.7f
            this.reps = 1
        }
    }

    private inner class SitPose: PoseBase("sit", 2) {
        init {
            this.chance = 0.5f
            this.reps = 1
        }

        override fun onStart() {
            this.playSegment("start")
        }

        /**
         * Each idle pass has a 50% chance to add the fatality start, idle and end segments after
         * idle.
         */
        override fun onUpdate() {
            this.playSegment("idle")
            if (Random.nextFloat() < 0.5f) {
                this.playSegment("fatality/start")
                this.playSegment("fatality/idle")
                this.playSegment("fatality/end")
            }
        }

        override fun onExit() {
            this.playSegment("end")
        }
    }

    /**
     * The level actor returned as the play target; its createScript hands back the enclosing
     * session.
     */
    private inner class YogaCountdown: LevelActorBase() {
        init {
            this.nodeId = 53
            this.zOffset = 60f
            this.enabled = true
        }

        /**
         * The yoga place uses this session itself as its view.
         */
        override fun createScript(): ActorScript {
            return this@YogaSession
        }
    }
}
