/*
 * Builds the paired grandpa and dog scripts for a scene where grandpa feeds the dog at a spot on
 * the dog's current walk level. rollVariant sets variant and hungry; these choose the spot node,
 * the side the dog stands on, and the extra steps added to each script. feedType then picks
 * matching builders: playActivity for grandpa's script and playDogMainSequence for the dog's, with
 * BarrierTransition steps queued at the same points in both. Grandpa's WalkToFeedTask starts the
 * scene once the dog waits in its DogSitTask, and end() hides the shared sausage sprite.
 */
package app.milking

import animation.transition.ActorMove
import animation.transition.BarrierTransition
import animation.transition.FinishTransition
import animation.transition.IdleTask
import animation.transition.RunScriptCommand
import animation.transition.SetAttachmentCommand
import animation.transition.SetFlagCommand
import animation.transition.SetModeCommand
import app.animal.AnimalPose
import app.animal.GoTargetActivity
import app.dog.DogActor
import app.dog.ScriptDog
import app.dog.DogChangePoseTask
import geom.Vector2
import app.grandpa.GrandpaActivity
import app.grandpa.GrandpaActor
import util.DirectionMath
import app.pose.StandUpScript
import level.LevelInfo
import random.RandomSelector
import app.script.IdleWalk
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import app.walk.WalkLevel
import kotlin.random.Random
import script.ActorScript
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import village.action.GoToTargetCommand

abstract class DogFeedActivity(val activityId: String, val grandpa: GrandpaActor, val dog: DogActor) : VillageSceneBase(grandpa, dog) {

    /**
     * Horizontal distance from the spot node to the dog's feeding target; at 0 the target sits on
     * the node itself.
     */
    var dogDistance = 0.0f
    /**
     * Either 1 or 2 after rollVariant; it picks the spot node, is used directly as a facing value,
     * and its sign picks the side for the dog target and the sausage offset.
     */
    var variant: Int = 1
        private set

    protected var isStopped: Boolean = false
    /**
     * When true, grandpa gets an extra asking step and the dog an extra one-second pause, so both
     * scripts grow by one step together.
     */
    private var hungry = false

    protected var feedType = FeedType.FEED

    protected enum class FeedType {
        FEED,
        SAUSAGE,
        SAUSAGE_PACK
    }

    /**
     * One sausage sprite per activity: shown by the dog's eating callback, hidden by the frame
     * check during grandpa's eating and again by end().
     */
    private val sausage = scene.sausageLayer.createSausage()

    private fun playStickAsking(s: ScriptSpineActor) {
        s.add(BarrierTransition())
        s.addPlayAnimationBlendless("grandpa/stick_play/asking")
    }

    /**
     * The mouth tint is cleared once eating starts; the end task's event handler then reruns the
     * frame check so the sausage and the tint switch together.
     */
    private fun playSausageEating(s: ScriptSpineActor) {
        s.add(BarrierTransition())
        s.add(IdleTask("grandpa/eat/big_sausage_start"))
        s.addCallbackLater { dog.setMouthTinted(false) }
        val endTask = IdleTask("grandpa/eat/big_sausage_end")
        endTask.eventDispatcher.add {
            updateSausageVisibility(s)
        }
        s.add(endTask)
    }

    /**
     * checkNotNull throws IllegalStateException if track 0 is empty. Example: trackTime 0.5 gives
     * frame 15, so the sausage stays visible and the mouth untinted; 0.7 gives frame 21, which
     * hides the sausage and tints the mouth.
     */
    private fun updateSausageVisibility(s: ScriptSpineActor) {
        val tracks = s.actor.tracks
        val track = checkNotNull(tracks[0])
        // track time converted to frames at 30 fps
        val frame = (track.trackTime * 30).toInt()
        sausage.visible = frame < 20
        dog.setMouthTinted(frame >= 20)
    }

    /**
     * Grandpa's FEED path. Before the pet animation the dog's depth moves to one unit below the
     * level depth.
     */
    private fun playFeedSequence(s: ScriptSpineActor) {
        if (hungry) {
            playStickAsking(s)
        }
        playSausageEating(s)
        s.add(BarrierTransition())
        s.addCallbackLater { dog.worldZ = spotZ - 1f }
        s.addPlayAnimationBlendless("human/pet/pet_1")
    }

    /**
     * The callback runs during the script: it gives the dog a sausage in its mouth, flips its
     * facing and queues a running GoTargetActivity, so the dog runs off.
     */
    private fun playSausageTurn(s: ScriptSpineActor) {
        // grandpa gives sausage
        s.add(BarrierTransition())
        s.addPlayAnimation("grandpa/eat/one_sosiska_turn")
        s.addCallbackLater {
            s.addCommand(SetAttachmentCommand("mouth", "sosiska"))
            dog.setMouth(DogActor.MouthItem.SAUSAGE)
            dog.direction = DirectionMath.opposite(dog.direction)
            val walk = GoTargetActivity(IdleWalk(dog))
            walk.motion = "run"
            s.addCommand(RunScriptCommand(walk))
        }
    }

        /**
         * The dog turns around, jumps 180 units along its new facing, then runs to the viewport
         * edge on that side at its current depth.
         */
        private fun playDogWin(s: ScriptSpineActor) {
            s.add(BarrierTransition())
            s.addPlayAnimation("grandpa/eat/dog_win")
            s.addCallbackLater {
                dog.direction = DirectionMath.opposite(dog.direction)
                dog.worldX += DirectionMath.sign(dog.direction) * 180.0f

                s.addCommand(DogRunOffMove(dog, Vector2(dog.getOffViewportWorldX(dog.direction), dog.worldZ)))
            }

        }

    private fun pauseSecond(s: ScriptSpineActor) {
        s.add(BarrierTransition())
        s.addDelay(1000)
    }

        /**
         * Example: grandpa at (400, 10) and a positive sign for variant place the sausage at (475,
         * 25); the other sign mirrors x to 325.
         */
        private fun playDogEatSausage(s: ScriptSpineActor) {
            // dog eat sausage
            s.add(BarrierTransition())
            s.addPlayAnimation("dog/eat/sosiska")
            s.addCallbackLater {
                sausage.setWorldPositionXZ(grandpa.worldPositionXZ + Vector2(DirectionMath.sign(variant) * SAUSAGE_OFFSET.data[0], SAUSAGE_OFFSET.data[1]))
                sausage.visible = true
            }
            s.add(SetFlagCommand(false))
        }

        /**
         * The dog's FEED path; the pause when hungry matches grandpa's stick-asking step.
         */
        private fun playDogPetSequence(s: ScriptSpineActor) {
            if (hungry) {
                pauseSecond(s)
            }
            playDogEatSausage(s)
            s.add(BarrierTransition())
            s.addPlayAnimation("dog/stick_play/pet_1")
        }

        private fun playDogSausages(s: ScriptSpineActor) {
            s.add(BarrierTransition())
            s.add(SetFlagCommand(false))
            s.addPlayAnimation("dog/eat/sosiskis")
        }

        private fun playDogSausagesTwo(s: ScriptSpineActor) {
            s.add(BarrierTransition())
            s.add(SetFlagCommand(false))
            s.addPlayAnimation("dog/eat/sosiskis2")
        }

        /**
         * Any type other than FEED or SAUSAGE, that is SAUSAGE_PACK, uses the second sausages
         * animation.
         */
        protected fun playDogMainSequence(s: ScriptSpineActor) {
            when (feedType) {
                FeedType.FEED -> playDogPetSequence(s)
                FeedType.SAUSAGE -> playDogSausages(s)
                else -> playDogSausagesTwo(s)
            }
        }

        /**
         * For both sausage types the dog is raised one unit in depth for grandpa's animation and
         * returned to the level depth afterwards.
         */
        protected fun playActivity(s: ScriptSpineActor) {
            if (feedType == FeedType.FEED) {
                playFeedSequence(s)
                return
            }
            s.addCallbackLater { dog.worldZ = spotZ + 1f }
            if (feedType == FeedType.SAUSAGE) playSausageTurn(s)
            else playDogWin(s)
            s.addCallbackLater { dog.worldZ = spotZ }
        }

        /**
         * Only when bit 0 of the flags is clear does the dog stand, switch to walk mode and walk
         * to the feeding target; with the bit set nothing is added here.
         */
        protected fun playDogWalkToSpot(s: ScriptDog) {
            if ((s.flags and 1) == 0) {
                s.addDelay(1000)
                s.playPose(AnimalPose.STAND)
                s.add(SetModeCommand("walk"))
                s.addScript(GoTargetActivity(FeedSpotActor()))
            }
        }

        /**
         * The flag command is queued every time; the whistle is added only when bit 0 is clear.
         */
        protected fun playWhistle(s: ScriptSpineActor) {
            s.add(SetFlagCommand(false))
            if ((s.flags and 1) == 0) {
                s.add(WhistleAnimation("dog/whistle"))
            }
        }


        /**
         * clearAllTracks runs while the script is being built, not as a queued step; only the
         * actor named "grandpa" gets the flag command.
         */
        protected fun playEndSequence(s: ScriptSpineActor) {
            s.add(BarrierTransition())
            if (s.actor.name == "grandpa") {
                s.add(SetFlagCommand(false))
            }
            s.actor.clearAllTracks()
            s.add(FinishTransition())
        }

    override fun end() {
        super.end()
        sausage.visible = false
    }

    /**
     * Grandpa's approach state, anchored to the spot node and facing variant.
     */
    inner class WalkStateFactory : LevelActorBase() {
        init {
            nodeId = spotIndex
            // The offset keeps the actor on the dog's level height even though its node belongs to
            // the navigation graph.
            zOffset = dogLevel.worldZ - scene.nav.getNode(nodeId).position.data[1]
            direction = variant
            fixedLevel = true
        }

        override fun createScript(): ActorScript {
            return WalkToFeedTask()
        }

        inner class WalkToFeedTask : GrandpaActivity("go") {

            override fun canUseBaseAnim(baseAnim: String): Boolean {
                return false
            }

            /**
             * With both actors in this activity, grandpa scratches his head while the dog is still
             * going there; otherwise he waits for the dog's animation and starts the scene. If
             * either has left, he walks to a default fixed-level target and finishes.
             */
            override fun think() {
                if (grandpa.isActivityRunning(activityId) && dog.isActivityRunning(activityId)) {
                    if (dog.goingActivity == activityId) {
                        addPlayAnimation("mini_scene/scratch_head")
                        return
                    }
                    this.add(ActorScript.Wait(dog.animationController))
                    addCallbackLater { this@DogFeedActivity.start() }
                } else {
                    val target = Target()
                    target.fixedLevel = true
                    this.addScript(GoToTargetCommand(target))
                    this.add(FinishTransition())
                }
            }

            override fun onFinish() {
                grandpa.enterGoingActivity()
            }
        }
    }

    /**
     * The target sits `dogDistance` units from the spot node, on the side given by the sign of variant,
     * and faces the opposite way so the dog turns toward grandpa.
     */
    inner class FeedSpotActor : Target(scene.nav.getNode(spotIndex).position.data[0] + DirectionMath.sign(variant) * dogDistance, dogLevelId) {
        /**
         * The depth is one unit below the dog level, the same offset playFeedSequence gives the
         * dog.
         */
        init {
            direction = DirectionMath.opposite(variant)
            fixedLevel = true
            adjustDirection = true
            z = dogLevel.worldZ - 1f
        }
    }

    inner class SitStateFactory : LevelActorBase() {
        override fun createScript(): ActorScript {
            return DogSitTask(this@DogFeedActivity)
        }

        /**
         * Holds the dog sitting: it returns quietly while grandpa's active activity is this one,
         * stands up while grandpa is still on his way, and stops once either actor has left, which
         * resets the dog's activity.
         */
        inner class DogSitTask(private val activity: DogFeedActivity) : ScriptDog() {
            init {
                // It thinks again while it sits, until grandpa is no longer in or on his way to the
                // activity.
                setRepeating(true)
            }

            override fun onStop() {
                dog.resetActivity()
            }

            override fun think() {
                if (activity.grandpa.isActivityRunning(activity.activityId) && dog.isActivityRunning(activity.activityId)) {
                    if (activity.grandpa.activeActivityId == activity.activityId) {
                        return
                    } else {
                        this.startScript(StandUpScript())
                    }
                } else {
                    this.stop()
                }
            }

            /**
             * With bit 0 set, the dog is snapped into the sit pose and placed on the feeding
             * target at once; otherwise it animates into the sit pose and enters the activity
             * afterwards.
             */
            override fun onEnter() {
                if ((flags and 1) != 0) {
                    dog.setCurrentPose(AnimalPose.SIT)
                    FeedSpotActor().applyToActor(dog)
                    dog.enterGoingActivity()
                    return
                }
                add(DogChangePoseTask(AnimalPose.SIT))
                addCallbackLater {
                    dog.enterGoingActivity()
                }
            }
        }
    }

    /**
     * Plays the whistle sound at volume 1.5 when the animation fires its "snd" event.
     */
    inner class WhistleAnimation(animName: String) : IdleTask(animName) {
        init {
            setEventListener { name ->
                if (name == "snd") {
                    stage.soundHelper.loadSound("village/whistle_double.ogg", volume = 1.5f)
                }
            }
        }
    }

    /**
     * While the move runs, track 3 loops the sausage chain animation; finish() replaces it with
     * the one-shot chain-off animation on the same track.
     */
    private class DogRunOffMove(private val dog: DogActor, dst: Vector2) : ActorMove(0, ActorMove.MoveMode.MOVE_OFFSET) {
        private var chainTrack: SpineTrackEntry? = null

        init {
            // The move works as an offset, so the destination is expressed relative to node 0 of
            // the navigation graph rather than as an absolute point.
            setOffset(dst - dog.village.nav.getNode(0).position)
        }

        override fun finish() {
            super.finish()
            dog.spine.state.setAnimation(3, "run/tracks/sausage_chain_off", false)
        }

        override fun start() {
            dog.setMode("run")
            chainTrack = stage.trackController.setAnimation(3, AnimParams("run/tracks/sausage_chain", true))
            super.start()
        }
    }


    val dogLevelId: LevelInfo.LevelId
        get() = dog.currentLevelId

    val dogLevel: WalkLevel
        get() = villageMap.getLevel(dogLevelId)

    /**
     * Each known level has two nodes, one for variant 2 and one for any other value; for example
     * TREE gives 8 for variant 2 and 49 otherwise. An unlisted level falls back to node 0.
     */
    protected val spotIndex: Int
        get() {
            val place = dogLevelId
            if (place == WalkLevel.LevelId.ABOVE_ROAD) {
                return if (variant == 2) 23 else 1
            }
            if (place == WalkLevel.LevelId.TREE) {
                return if (variant == 2) 8 else 49
            }
            if (place == WalkLevel.LevelId.BENCH) {
                return if (variant == 2) 45 else 25
            }
            if (place == WalkLevel.LevelId.BACKYARD) {
                return if (variant == 2) 11 else 30
            }
            return 0
        }

    val spotX: Float
        get() = navGraph.getNode(spotIndex).position.data[0]

    val spotZ: Float
        get() = dogLevel.worldZ


    /**
     * Two independent coin flips: one for the spot side, one for hunger.
     */
    fun rollVariant() {
        variant = if (Random.nextBoolean()) 1 else 2
        hungry = Random.nextFloat() < 0.5f
    }

    /**
     * All three types carry the same weight of 0.5.
     */
    protected fun pickFeedType(): FeedType {
        val selector = RandomSelector(arrayOf(
            0.5f to FeedType.FEED,
            0.5f to FeedType.SAUSAGE,
            0.5f to FeedType.SAUSAGE_PACK
        ))
        return selector.select()
    }

    companion object {

        /**
         * The x part is mirrored by the sign of variant; the z part is added unchanged.
         */
        private val SAUSAGE_OFFSET: Vector2 = Vector2(75.0f, 15.0f)
    }
}
