/*
 * Stages a photo session between grandpa and grandma. Two level tasks on the same node send each
 * actor to a fixed-level target until both are in the photo activity; after that, the grandpa side
 * sets this scene as its interaction. The scene then drives both scripts in turn through the
 * parity of step, and onStep rolls the pause, shoot and pose clips for each turn. Grandpa's
 * FlashAnim switches the flash on both actors from animation events, and onStop switches it off.
 * After a random 10 to 19 turns, both sides queue their ending clips and finish the activity.
 */
package app.milking

import script.ActorScript
import text.IndexedNames
import util.DebugFlags
import util.DirectionMath
import random.RandomSelector
import util.RandomUtil
import animation.transition.BarrierTransition
import animation.transition.IdleTask
import animation.transition.EndAction
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.grandpa.GrandpaActivity
import app.grandpa.GrandpaActor
import app.script.LevelActorBase
import app.script.PlainTarget
import app.script.ScriptSpineActor
import app.script.Target
import app.walk.WalkLevel
import kotlin.random.Random
import village.action.GoToTargetCommand

class GrandpaPhotoScene(val grandpa: GrandpaActor, val grandma: Grandma) : VillageSceneBase(grandpa, grandma) {
    /**
     * Set to 1 or 2 by chooseLocation. It gives grandpa's facing, grandma's opposite facing and
     * the sign of her 200-unit x offset.
     */
    var poseVariant = 2
        private set
    val photoName = "photo"
    private var locationType = WalkLevel.LevelId.ABOVE_ROAD
    /**
     * Drawn once per scene. The upper bound of nextInt is exclusive, so the limit is 10 to 19
     * turns.
     */
    private val shootLimit = Random.nextInt(10, 20)
    /**
     * Keeps the fatality shot to at most one per scene.
     */
    private var fatalityTriggered = false
    private var pauseActive = false
    /**
     * Assigned only in onStep when pauseActive is true, and read only when that same flag is set.
     * The shoot and pose names must be assigned by onStep before a thinking call gets past turn 0
     * and the shootLimit check.
     */
    private lateinit var animNamePause: String
    private lateinit var animNameShoot: String
    private lateinit var animNamePose: String

    /**
     * Gives the node id for both tasks: 51 for TREE, and 0 for ABOVE_ROAD or any other level.
     */
    private fun offsetForLocation(): Int {
        return when (locationType) {
            WalkLevel.LevelId.ABOVE_ROAD -> 0
            WalkLevel.LevelId.TREE -> 51
            else -> 0
        }
    }

    /**
     * Rolls the facing 50/50 and the location with weights 0.5 to 0.4. The debug flag overrides
     * both, to ABOVE_ROAD and variant 1. The task init blocks read these values when constructed,
     * so a task built earlier keeps the old ones.
     */
    fun chooseLocation() {
        poseVariant = if (Random.nextBoolean()) 1 else 2
        val location = RandomSelector(arrayOf(
            0.5f to WalkLevel.LevelId.ABOVE_ROAD,
            0.4f to WalkLevel.LevelId.TREE
        )).select()
        locationType = location
        if (DebugFlags.isDebug) {
            locationType = WalkLevel.LevelId.ABOVE_ROAD
            poseVariant = 1
        }
    }

    /**
     * Clears the flash on both actors, so stopping during a shot does not leave it on.
     */
    override fun onStop() {
        grandpa.setFlash(false)
        grandma.setFlash(false)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaActivity)
        // thinkingA acts only on odd steps and thinkingB only on even ones. Each advances step, so
        // the two take turns, with B going first when step starts even.
        if (step % 2 == 0) return
        step++
        if (turn == 0) {
            s.add(BarrierTransition())
            s.addPlayAnimation("photo/start")
            return
        }
        if (turn >= shootLimit) {
            s.add(BarrierTransition())
            // The ending clips, finishActivity and extractAI all run inside the deferred callback,
            // after the barrier.
            s.addCallbackLater {
                s.addPlayAnimation("photo/end")
                s.addPlayAnimation(RandomUtil.pick(SWEAT_NAMES))
                s.actor.finishActivity()
                s.extractAI()
            }
            return
        }
        if (pauseActive) {
            s.add(BarrierTransition())
            s.addPlayAnimation(animNamePause)
        }
        s.add(BarrierTransition())
        s.add(FlashAnim(animNameShoot))
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is MilkCarrierActor)
        if (step % 2 != 0) return
        step++
        if (turn == 0) {
            s.add(BarrierTransition())
            return
        }
        // Grandma ends with the three dance clips, then finishes the activity and extracts the AI
        // in a deferred callback.
        if (turn >= shootLimit) {
            s.add(BarrierTransition())
            s.addPlayAnimation("dance/happy/start")
            s.addPlayAnimation("dance/happy/default")
            s.addPlayAnimation("dance/happy/end")
            s.addCallbackLater {
                s.actor.finishActivity()
                s.extractAI()
            }
            return
        }
        if (pauseActive) {
            s.add(BarrierTransition())
            s.addPlayAnimation(animNamePause)
        }
        s.add(BarrierTransition())
        s.addPlayAnimation(animNamePose)
    }

    /**
     * Rolls the next turn. From turn 2 on, half the turns add a pause clip that both sides play
     * before their main clip. Shoot and pose are drawn independently from POSE_NAMES.
     */
    override fun onStep() {
        pauseActive = turn > 1 && Random.nextFloat() < 0.5f
        var pauseIndex = -1
        if (pauseActive) {
            pauseIndex = Random.nextInt(PAUSE_NAMES.size)
            animNamePause = PAUSE_NAMES[pauseIndex]
        }
        animNameShoot = RandomUtil.pick(POSE_NAMES)
        animNamePose = RandomUtil.pick(POSE_NAMES)
        // after the fourth pause the pose is the fourth or the fifth one
        if (pauseIndex == 3) {
            animNamePose = if (Random.nextBoolean()) POSE_NAMES[3] else POSE_NAMES[4]
        }
        // Each turn has a 10% chance until this fires once. Both actors then play photo/fatality
        // in place of the shoot and pose clips.
        if (!fatalityTriggered && Random.nextFloat() < 0.1f) {
            fatalityTriggered = true
            animNameShoot = "photo/fatality"
            animNamePose = "photo/fatality"
        }
    }

    inner class FlashAnim(private val animName: String) : IdleTask(animName) {
        /**
         * Holds the last flash state sent, so repeated on or off events reach the actors only once
         * per change. Event names other than flash_on and flash_off are ignored.
         */
        private var flashOn = false

        init {
            setEventHandler { name -> handleFlashEvent(name) }
        }

        private fun handleFlashEvent(name: String) {
            if (name == "flash_on") setFlash(true)
            if (name == "flash_off") setFlash(false)
        }

        private fun setFlash(on: Boolean) {
            if (flashOn == on) return
            flashOn = on
            grandpa.setFlash(on)
            grandma.setFlash(on)
        }
    }

    /**
     * Places grandma on grandpa's node, facing DirectionMath.opposite(poseVariant), 200 units
     * along the sign of poseVariant.
     */
    inner class GrandmaPhotoTask : LevelActorBase() {
        init {
            setDirection(DirectionMath.opposite(poseVariant))
            setNodeId(offsetForLocation())
            setXOffset(DirectionMath.sign(poseVariant) * 200f)
            setEnabled(true)
        }

        override fun createScript(): ActorScript {
            return object : MilkCarrierActor("grandma-photo") {
                override fun isBaseAllowed(baseAnim: String): Boolean {
                    return false
                }

                /**
                 * When both actors run the photo activity, grandma idles while grandpa is still
                 * entering it and otherwise queues nothing. If either actor is outside the
                 * activity, she goes to a fixed-level target and the script ends.
                 */
                override fun onThinkStart() {
                    if (actor.isActivityRunning(photoName) && grandpa.isActivityRunning(photoName)) {
                        if (grandpa.goingActivity == photoName) {
                            addPlayAnimation("idle/0")
                            return
                        }
                        return
                    }
                    val target: Target = PlainTarget().apply { setFixedLevel(true) }
                    addScript(GoToTargetCommand(target))
                    add(EndAction())
                }

                override fun onUpdate() {
                    actor.enterGoingActivityIfAny()
                }
            }
        }
    }

    inner class GrandpaPhotoTask : LevelActorBase() {
        init {
            setNodeId(offsetForLocation())
            setDirection(poseVariant)
            setEnabled(true)
        }

        override fun createScript(): ActorScript {
            return object : GrandpaActivity("grandpa-photo") {
                override fun isBaseAllowed(baseAnim: String): Boolean {
                    return false
                }

                /**
                 * Grandpa scratches his head while grandma is still entering the photo activity.
                 * Once both are in it, the deferred callback sets this scene as his interaction.
                 * Otherwise he goes to a fixed-level target and the script ends.
                 */
                override fun onThinkStart() {
                    if (actor.isActivityRunning(photoName) && grandma.isActivityRunning(photoName)) {
                        if (grandma.goingActivity == photoName) {
                            addPlayAnimation("mini_scene/scratch_head")
                            return
                        }
                        addCallbackLater {
                            setInteraction(this@GrandpaPhotoScene)
                        }
                        return
                    }
                    val target: Target = PlainTarget().apply { setFixedLevel(true) }
                    addScript(GoToTargetCommand(target))
                    add(EndAction())
                }

                override fun onUpdate() {
                    grandpaActor.enterGoingActivityIfAny()
                }
            }
        }
    }

    companion object {
        private val POSE_NAMES = IndexedNames.generate("photo/pose_", 6, 1)
        private val PAUSE_NAMES = IndexedNames.generate("photo/pause_", 4, 1)
        private val SWEAT_NAMES = arrayOf("mini_scene/sweat")
    }
}
