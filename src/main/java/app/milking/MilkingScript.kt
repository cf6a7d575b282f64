/*
 * Runs a paired milking scene between grandma and a cow. WaitCowOnTarget places grandma and
 * fetches the bucket, then sends her to GrandmaWalkToCow once the cow's activity is milking, while
 * CowWalkScript parks the cow beside the same nav node. When grandma arrives and the cow is no
 * longer going into the activity, the scene starts and thinkingA and thinkingB drive each side:
 * grandma plays a start animation that begins the bucket fill and the clock, then loops
 * MilkingState, while the cow moos or waits. onStep sets timeUp once milkingMillis has passed
 * since the fill began, and both sides then play their endings and finish. Bucket carry state is
 * shared through two flags whose setters keep at most one of them true.
 */
package app.milking

import animation.transition.ContinueTransition
import animation.transition.IdleTask
import animation.transition.SetAnimationFrameCommand
import animation.transition.Transition
import app.animal.AnimalWalkActivity
import app.animal.TargetAnimalScript
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import app.script.VillageObjects
import app.village.cow.Cow
import app.village.cow.CowBase
import app.walk.WalkLevel
import util.DirectionMath
import util.RandomUtil
import geom.Vector2
import script.ActorScript
import random.RandomSource
import sound.SoundTrack
import spine.actor.AnimParams
import spine.actor.SpineActor
import time.Clock
import village.action.GoToTargetCommand

class MilkingScript (private val grandma: Grandma, private val cow: Cow) : VillageSceneBase(grandma, cow) {
    /**
     * Set only by onStep; once true, both think methods switch to their ending branches.
     */
    private var timeUp = false
    /**
     * Counts MilkingState loops started by grandma and drives speedFactor.
     */
    private var milkCount = 0
    /**
     * Clock time when the bucket fill began; 0 means not started, and while it is 0 onStep never
     * sets timeUp.
     */
    private var startTime = 0L
    /**
     * Chosen by rollRandomSettings; a calm cow gets a speeding-up milk animation and moos once
     * speedFactor passes 2.
     */
    private var isCalm = false
    /**
     * Either 0 or 2; 2 selects the alternate animation set by appending "2" to each path.
     */
    private var variant = 0
    /**
     * Assigned in WaitCowOnTarget.onStart, and read by startFillAnimation and takeFullBucket, so
     * neither may run before that start.
     */
    private lateinit var bucket: SpineActor
    /**
     * Paired with bucketRaised; the two setters use these flags to skip calls that would not
     * change the state.
     */
    private var bucketLowering = false
    private var bucketRaised = false

    /**
     * Renames the generated getter on the JVM so it does not clash with the explicit
     * getActivityName below.
     */
    @get:JvmName("activityNameOf")
    val activityName = "activity_milking"

    fun getActivityName() = activityName

    /**
     * Animation time scale used by MilkingState when the cow is not calm.
     */
    private var milkSpeed = 1f
    /**
     * Fill duration in ms; this default holds until rollRandomSettings replaces it.
     */
    private var milkingMillis = 10000L

    private val maxMilkCount = 25

    private val speedFactor: Float
        get() {
            // Ramps from 1 to 8 with milkCount: 10 gives 10/25*8 = 3.2, a count of 3 gives 0.96
            // and is held at 1, and 25 or more is capped at 8.
            val fraction = milkCount / maxMilkCount.toFloat()
            return Math.max(1.0f, Math.min(1.0f, fraction) * 8.0f)
        }

    override fun onSetup() {
    }

    private fun setBucketRaised(active: Boolean) {
        // Returning early when nothing changes avoids dropping and re-adding the bucket.
        if (bucketRaised == active) {
            return
        }
        bucketRaised = active
        if (active) {
            // Leaves the lowered state first, then drops any held bucket before re-attaching it to
            // the "bucket" bone 30 units up.
            setBucketLowered(false)
            grandma.dropItem("bucket")
            grandma.setCarrySlotBone("bucket", "bucket")
            grandma.addCarryItem(
                2,
                4,
                "bucket",
                null,
                0.0f,
                1.0f,
                Vector2(0.0f, 30.0f)
            )
        } else {
            grandma.dropItem("bucket")
        }
    }

    private fun setBucketLowered(active: Boolean) {
        if (bucketLowering == active) {
            return
        }
        bucketLowering = active
        if (active) {
            // Mirror of the raised case: the lowered item uses grandma's current direction and an
            // offset 30 units down.
            setBucketRaised(false)
            grandma.dropItem("bucket")
            grandma.addCarryItem(
                grandma.direction,
                2,
                "bucket",
                null,
                0.0f,
                1.0f,
                Vector2(0.0f, -30.0f)
            )
        } else {
            grandma.dropItem("bucket")
        }
    }

    private fun finishMilkingSequence(owner: ScriptSpineActor) {
        // Queued on owner through addCallbackLater after whatever the caller has already added;
        // when it runs, it ends the actor's activity and then the script.
        fun completeMilking(event: ActorScript) {
            owner.actor.finishActivity()
            owner.finish()
        }

        owner.addCallbackLater(::completeMilking)
    }

    fun getAnimationPath(suffix: String): String {
        // For example, "start" gives milk/start, or milk/start2 when variant is 2.
        val basePath = "milk/$suffix"
        return if (variant == 2) "${basePath}2" else basePath
    }

    private fun handleOnEvent(eventName: String) {
        // Listener for the start animation; its "on" event puts the bucket into the raised carry
        // position.
        if (eventName == "on") {
            setBucketRaised(true)
        }
    }

    private fun startFillAnimation(event: ActorScript) {
        // Marks the moment onStep measures from; the bucket's filling animation starts at the same
        // time.
        startTime = Clock.now()
        val trackEntry = bucket.spine.setAnimation(0, "filling", false)
        trackEntry.animationStart = 0.0f
        // Stretches the bucket "filling" animation to last exactly milkingMillis. For example, a
        // 2 s track with a 10000 ms limit gives 2 * 1000 / 10000 = 0.2, so it plays at a fifth of
        // its speed.
        trackEntry.timeScale = trackEntry.trackDuration * 1000.0f / milkingMillis

    }

    private fun handleOffEvent(eventName: String) {
        // Listener for the end animation; its "off" event drops the raised bucket.
        if (eventName == "off") {
            setBucketRaised(false)
        }
    }

    override fun thinkingA(script: ScriptSpineActor) {
        require(script is MilkCarrierActor)
        step++
        if (turn == 0) {
            // Opening branch: take the bucket out of the lowered position, play the start
            // animation, then start the fill and the clock.
            setBucketLowered(false)
            val startTask = IdleTask(getAnimationPath("start"))
            startTask.setEventListener { handleOnEvent(it) }
            script.add(startTask)
            script.addCallbackLater(::startFillAnimation)
        } else if (timeUp) {
            // Once time is up, grandma plays the end animation and then finishes her activity.
            val endTask = IdleTask(getAnimationPath("end"))
            endTask.setEventListener { handleOffEvent(it) }
            script.add(endTask)
            finishMilkingSequence(script)
        } else {
            // Each normal pass counts one more milking loop, which speeds up a calm cow's
            // animation.
            milkCount++
            script.add(MilkingState())
        }
    }

    override fun thinkingB(script: ScriptSpineActor) {
        // Cow side: moos and finishes when time is up; a calm cow moos whenever speedFactor
        // exceeds 2 (milkCount 7 gives 2.24, 6 gives 1.92); otherwise it waits 100 ms.
        val cowScript = script as? CowBase ?: throw IllegalArgumentException("not ScriptCow, s=$script")
        step++
        if (timeUp) {
            cowScript.add(cowScript.MooActivity("idle/moo_2_big"))
            finishMilkingSequence(cowScript)
        } else if (isCalm && speedFactor > 2.0f) {
            cowScript.add(cowScript.MooActivity("idle/moo_2_big"))
        } else {
            cowScript.addDelay(100L)
        }
    }

    override fun onStep() {
        // The 0 check keeps the timer off until startFillAnimation has run.
        if (startTime != 0L && Clock.now() - startTime > milkingMillis) {
            timeUp = true
        }
    }

    fun rollRandomSettings() {
        // Calm always gets 10 s, while a restless cow gets a whole number of seconds from
        // RandomUtil.nextLong(10, 30).
        val rng = RandomSource
        variant = if (rng.nextBoolean()) 0 else 2
        isCalm = rng.nextFloat() < 0.5f
        milkingMillis = if (isCalm) 10000L else RandomUtil.nextLong(10L, 30L) * 1000L
    }

    private inner class MilkingState : Transition() {
        override fun describe(): String = "milking"

        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        override fun start() {
            // A calm cow plays at speedFactor, so later loops run faster; otherwise the fixed
            // milkSpeed is used.
            val entry = stage.getTrackController().play(
                0,
                AnimParams(
                    getAnimationPath("milk"),
                    false,
                    timeScale = if (isCalm) speedFactor else milkSpeed
                )
            )
            entry?.setListener { _, _, _, eventName ->
                handleMilkEvent(eventName)
            }
        }

        private fun handleMilkEvent(eventName: String) {
            if (eventName == "milk") {
                // Adds one to nextInt(3) so the names start at milking_1.
                val index = RandomSource.nextInt(3) + 1
                val audioTrack = SoundTrack("milking_$index.ogg")
                stage.soundHelper.playSound(audioTrack)
            }
        }
    }

    inner class WaitCowOnTarget : MilkCarrierActor("ScriptGrandmaWaitCowOnTarget") {
        override fun think() {
            // Proceeds only while both actors run the milking activity; otherwise stopping resets
            // grandma's activity in onStop.
            if (cow.isActivityRunning(activityName) && grandma.isActivityRunning(activityName)) {
                // Waits in 100 ms steps until the cow's current activity is milking, then turns
                // grandma, lowers the bucket and sends her to GrandmaWalkToCow with this script's
                // flags.
                if (cow.activity == activityName) {
                    grandma.setDirection(2)
                    setBucketLowered(true)
                    val milkingVisual = grandma.pairScene as MilkingScript
                    val command = GoToTargetCommand(GrandmaWalkToCow())
                    command.setFlags(flags)
                    addScript(command)
                } else {
                    addDelay(100L)
                }
            } else {
                stop()
            }
        }

        override fun onStop() {
            grandma.resetActivity()
        }

        private fun clearBucketAnimation(bucket: SpineActor) {
            bucket.spine.setAnimation(0, "empty", false)
        }

        override fun onStart() {
            // Grandma starts hidden at nav node 2 in the idle frame, and the milking timestamp is
            // stored before the bucket is fetched.
            grandma.setWorldPositionXZ(nav.getNode(2).position)
            grandma.setAnimationFrameName("idle/0")
            grandma.isVisible = false
            landscape.getInfo().setGmtTimestamp("cow_milking_timestamp")
            // The callback puts the fetched bucket into its empty animation.
            bucket = VillageObjects(arena).getBucket { clearBucketAnimation(it as SpineActor) }
        }
    }

    inner class CowWalkScript : TargetAnimalScript(WalkLevel.LevelId.BACKYARD) {
        init {
            // Uses maxMilkCount as a node id, the same node GrandmaWalkToCow targets, and puts the
            // cow 80 units along x from it; data[1] of the node position serves as z.
            x = scene.nav.getNode(maxMilkCount).position.data[0] + 80.0f
            z = scene.nav.getNode(maxMilkCount).position.data[1]
            direction = 2
            setFixedLevel(true)
            setAdjustDirection(true)
        }

        override fun createScript(): CowBase {
            return object : CowBase() {
                init {
                    // It thinks again while it stands there, until its endPlanning below.
                    setRepeating(true)
                }

                override fun onStart() {
                    actor.setAnimationFrameName("walk/stay")
                    actor.resetPose()
                    // At its place the cow is in the milking, which grandma waits for.
                    actor.enterGoingActivity()
                }

                override fun onStop() {
                    actor.resetActivity()
                }

                override fun think() {
                    // While both actors run the activity, the cow stays quiet if grandma's current
                    // activity is milking and otherwise moos at random; when either stops, it
                    // walks 800 units on the side given by DirectionMath.sign of its direction and
                    // ends planning.
                    if (grandma.isActivityRunning(activityName) && actor.isActivityRunning(activityName)) {
                        if (grandma.activity == activityName) {
                            return
                        }
                        if (RandomSource.nextFloat() < 0.5f) {
                            add(MooActivity("idle/moo_2_big"))
                        } else {
                            add(MooActivity("idle/moo_1"))
                        }
                    } else {
                        addScript(AnimalWalkActivity(actor.worldX + DirectionMath.sign(actor.direction) * 800.0f))
                        endPlanning()
                    }
                }
            }
        }
    }

    /**
    * This Grandma will navigate to target node
    */
    inner class GrandmaWalkToCow : LevelActorBase() {
        /**
         * Targets the same node that CowWalkScript stands beside, with a z offset of -10.
         */
        init {
            setNodeId(maxMilkCount)
            setZOffset(-10.0f)
            direction = 2
            setFixedLevel(true)
            setAdjustDirection(true)
        }


        override fun createScript(): ActorScript {
            return object : MilkCarrierActor("goGrandmaMilking") {
                override fun canUseBaseAnim(baseAnim: String): Boolean {
                    return false
                }

                private fun takeFullBucket(event: ActorScript) {
                    // Used once the activity has ended: grandma turns around and carries the
                    // bucket lowered, showing its full animation.
                    grandma.setDirection(DirectionMath.opposite(grandma.direction))
                    setBucketLowered(true)
                    bucket.spine.setAnimation(0, "full", false)
                }

                override fun think() {
                    if (grandma.isActivityRunning(activityName) && cow.isActivityRunning(activityName)) {
                        // While the cow is still going into the milking, grandma holds the current
                        // frame of track 0 and checks again after 100 ms.
                        if (cow.goingActivity == activityName) {
                            add(SetAnimationFrameCommand(actor.trackAnims[0]))
                            addDelay(100L)
                        } else {
                            // Once the cow is in place, grandma waits on the cow's animation
                            // controller and then starts the whole scene through the outer
                            // start().
                            add(ActorScript.Wait(cow.animationController))
                            fun walkToCowDone(event: ActorScript) {
                                this@MilkingScript.start()
                            }
                            addCallbackLater(::walkToCowDone)
                        }
                    } else {
                        // Activity over: take the full bucket, then walk to a new fixed-level
                        // Target and continue.
                        addCallbackLater(::takeFullBucket)
                        val target = Target()
                        target.setFixedLevel(true)
                        addScript(GoToTargetCommand(target))

                        add(ContinueTransition())
                    }
                }

                override fun onStop() {
                    // Clears both carry states; each setter drops the bucket only if its own flag
                    // was set.
                    setBucketLowered(false)
                    setBucketRaised(false)
                }

                override fun onStart() {
                    grandma.resetPose()
                    grandma.setAnimationFrameName("idle/0")
                }
            }
        }
    }

    companion object
}
