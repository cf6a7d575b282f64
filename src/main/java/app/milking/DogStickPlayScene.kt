/*
 * Runs the stick-throwing round of a dog feeding activity by queuing animation scripts for two
 * actors each turn. onStep rolls the round: a real or fake throw, whether the stick is forcibly
 * released, whether a pet follows, whether the run fails, and sometimes whether the activity
 * stops. thinkingA then fills a GrandpaActivity script and thinkingB a ScriptDog script from those
 * flags, with BarrierTransition steps between phases. Stick visibility is switched from animation
 * events in PickupStickAnim and DropStickAnim, and showStick places the stick from spotX, spotZ
 * and variant.
 */
package app.milking

import geom.Vector2
import util.DirectionMath
import animation.transition.BarrierTransition
import animation.transition.IdleTask
import animation.transition.SetFlagCommand
import app.dog.DogActor
import app.dog.ScriptDog
import app.grandpa.GrandpaActivity
import app.grandpa.GrandpaActor
import app.script.ScriptSpineActor
import app.script.createStickActor
import kotlin.random.Random
import rs.core.severe

class DogStickPlayScene(grandpa: GrandpaActor, dog: DogActor) : DogFeedActivity("play_dog_stick", grandpa, dog) {
    /**
     * A copy of forcedRelease from the previous round, taken in onStep before the new roll. When
     * it is true, the next round leaves out the pickup and waiting_2 clips.
     */
    private var wasForcedRelease = false
    private var forcedRelease = false
    private var runFailed = false
    private var petRequested = false
    private var dropStickRequested = false
    /**
     * Created once with the scene. showStick and both animation tasks share it and switch its
     * visibility.
     */
    val stickSprite = scene.spineStage.createStickActor()
    /**
     * IDLE only before the first onStep. After that, onStep always sets one of the two throw
     * states.
     */
    private var state = StickPlayState.IDLE

    init {
        dogDistance = DOG_DISTANCE
    }

    /**
     * Called from thinkingB to end the round. A forced release replaces the drop with a blendless
     * forced_stick_release clip and returns, so no pet follows. Otherwise the stick is dropped,
     * and if a pet was rolled, the dog is moved behind for pet_1 and restored after it.
     */
    private fun playGrandpaStick(script: ScriptSpineActor) {
        if (forcedRelease) {
            script.add(BarrierTransition())
            script.addPlayAnimationBlendless("grandpa/stick_play/forced_stick_release")
            return
        }
        script.add(DropStickAnim())
        if (petRequested) {
            script.add(BarrierTransition())
            script.addCallbackLater { moveDogBehind() }
            script.addPlayAnimationBlendless("human/pet/pet_1")
            script.addCallbackLater { resetDogZ() }
        }
    }

    private fun moveDogBehind() {
        // The dog is moved one unit behind spotZ during the pet animation so it draws behind
        // grandpa, then put back by resetDogZ.
        dog.setWorldZ(spotZ - 1f)
    }

    private fun resetDogZ() {
        dog.setWorldZ(spotZ)
    }

    /**
     * Called from thinkingA. A forced release plays its clip with the dog attached to grandpa for
     * exactly that clip and detached afterwards. A pet adds the matching pet_1 clip. onStep never
     * sets both flags, so at most one branch runs, and with neither flag nothing is added.
     */
    private fun playDogStick(script: ScriptSpineActor) {
        if (forcedRelease) {
            script.add(BarrierTransition())
            script.addCallbackLater { attachDog() }
            script.addPlayAnimation("dog/stick_play/forced_stick_release")
            script.addCallbackLater { detachDog() }
            return
        }
        if (petRequested) {
            script.add(BarrierTransition())
            script.addPlayAnimation("dog/stick_play/pet_1")
        }
    }

    private fun attachDog() {
        grandpa.attachActor(dog, -106f)
    }

    private fun detachDog() {
        grandpa.detachActor(dog)
    }

    private fun computeStickPosition(): Vector2 {
        // With spotX 300, spotZ 400 and a negative variant sign this gives (245, 402). A positive
        // sign gives (355, 402).
        val offset = STICK_OFFSET
        // The stick sits 55 units in front of spotX in the direction set by variant's sign, and 2
        // units deeper than spotZ. With a negative sign it sits 55 units to the left.
        return Vector2(spotX + DirectionMath.sign(variant) * offset.data[0], spotZ + offset.data[1])
    }

    /**
     * The animation tasks can hide the stick again when their events fire.
     */
    fun showStick() {
        val stick = stickSprite
        stick.setWorldPositionXZ(computeStickPosition())
        stick.setVisible(true)
    }

    /**
     * Each call advances step. Turn 0 queues only the whistle. Later turns queue the clips for the
     * rolled state; the fake throw puts the fake throw and the laugh before a second barrier and
     * the real throw. Once onStep has stopped the activity, the end sequence is added after this
     * round, with playDogMainSequence before it when a stick drop was requested.
     */
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is GrandpaActivity)
        step++
        if (turn == 0) {
            playWhistle(s)
            return
        }
        when (state) {
            StickPlayState.THROW_BRING_BACK -> {
                s.add(SetFlagCommand(false))
                s.add(BarrierTransition())
                if (!wasForcedRelease) {
                    s.add(PickupStickAnim("dog/stick_play/pickup_stick"))
                }
                s.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                // The idle clip is chosen 50/50 in each round.
                s.add(IdleTask(if (Random.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                playDogStick(s)
            }
            StickPlayState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.add(BarrierTransition())
                if (!wasForcedRelease) {
                    s.add(PickupStickAnim("dog/stick_play/pickup_stick"))
                }
                s.addPlayAnimation("dog/stick_play/throw_stick_fake")
                s.add(IdleTask("dog/stick_play/laugh"))
                s.add(SetFlagCommand(false))
                s.add(BarrierTransition())
                s.addPlayAnimationBlendless("dog/stick_play/throw_stick")
                s.addPlayAnimationBlendless("dog/stick_play/happy")
                playDogStick(s)
            }
            StickPlayState.IDLE -> Unit
        }
        if (isStopped) {
            if (dropStickRequested) {
                playDogMainSequence(s)
            }
            playEndSequence(s)
        }
    }

    /**
     * Mirrors thinkingA for the ScriptDog. Any other script type is logged and rejected with
     * IllegalArgumentException. runFailed replaces the run and return clips with a single failed
     * run.
     */
    override fun thinkingB(s: ScriptSpineActor) {
        if (s !is ScriptDog) {
            severe("not ScriptDog, s=$s")
            throw IllegalArgumentException(Unit.toString())
        }
        step++
        if (turn == 0) {
            playDogWalkToSpot(s)
            return
        }
        when (state) {
            StickPlayState.THROW_BRING_BACK -> {
                s.add(BarrierTransition())
                s.addPlayAnimation("grandpa/stick_play/pickup_stick")
                if (!wasForcedRelease) {
                    s.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                if (runFailed) {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick_fail")
                } else {
                    s.addPlayAnimation("grandpa/stick_play/run_for_stick")
                    s.addPlayAnimation("grandpa/stick_play/run_back_with_stick")
                }
                playGrandpaStick(s)
            }
            StickPlayState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                s.add(BarrierTransition())
                s.addPlayAnimationBlendless("grandpa/stick_play/default_to_waiting")
                if (!wasForcedRelease) {
                    s.addPlayAnimation("grandpa/stick_play/waiting_2")
                }
                s.addPlayAnimationBlendless("grandpa/stick_play/run_for_nothing")
                s.addPlayAnimationBlendless("grandpa/stick_play/angry_for_nothing")
                s.add(BarrierTransition())
                s.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick")
                s.addPlayAnimationBlendless("grandpa/stick_play/jump_bite_stick_back_fast")
                playGrandpaStick(s)
            }
            StickPlayState.IDLE -> Unit
        }
        if (isStopped) {
            if (dropStickRequested) {
                playActivity(s)
            }
            playEndSequence(s)
        }
    }

    /**
     * Rolls the next round. With draws 0.5 then 0.2, 0.5 < 0.7 picks THROW_BRING_BACK and 0.2 <
     * 0.3 sets forcedRelease. That makes petRequested false without drawing for it and skips the
     * stop check, so a forced-release round never stops the activity.
     */
    override fun onStep() {
        // The first call finds IDLE and leaves wasForcedRelease false, so the first round always
        // includes the pickup.
        if (state != StickPlayState.IDLE) {
            wasForcedRelease = forcedRelease
        }
        val rnd = Random
        state = if (rnd.nextFloat() < 0.7f) {
            StickPlayState.THROW_BRING_BACK
        } else {
            StickPlayState.FAKE_THROW_JUMP_CATCH_BRING_BACK
        }
        forcedRelease = rnd.nextFloat() < 0.3f
        petRequested = !forcedRelease && rnd.nextFloat() < 0.3f
        runFailed = rnd.nextFloat() < 0.3f
        // About a quarter of non-forced rounds end the activity, and a pet is then always queued.
        // From turn 4 on, half of these endings also request a stick drop and pick a feed type.
        if (!forcedRelease && rnd.nextFloat() < 0.25f) {
            petRequested = true
            isStopped = true
            dropStickRequested = turn > 3 && rnd.nextFloat() < 0.5f
            if (dropStickRequested) {
                feedType = pickFeedType()
            }
        }
    }

    /**
     * On each animation event the stick stays visible only before frame 20 of track 0, at 30
     * frames per second. A trackTime of 0.5 s gives frame 15 (shown) and 0.7 s gives frame 21
     * (hidden). If track 0 is missing, checkNotNull throws IllegalStateException.
     */
    private inner class PickupStickAnim(animName: String) : IdleTask(animName) {
        init {
            setEventListener {
                updatePickupVisibility(this@DogStickPlayScene)
            }
        }

        private fun updatePickupVisibility(scene: DogStickPlayScene) {
            // track time converted to frames
            val isEarly = (checkNotNull(stage.actor.tracks[0]).trackTime * 30).toInt() < 20
            scene.stickSprite.setVisible(isEarly)
        }
    }

    /**
     * Works the opposite way from PickupStickAnim: the stick appears only after frame 20. Frame 20
     * itself, a trackTime of about 0.667 to 0.699 s, still hides it, and frame 21 shows it.
     */
    inner class DropStickAnim : IdleTask("grandpa/stick_play/drop_stick") {
        init {
            setEventListener {
                updateDropVisibility(this@DogStickPlayScene)
            }
        }

        private fun updateDropVisibility(scene: DogStickPlayScene) {
            // track time converted to frames
            val shouldShow = (checkNotNull(stage.actor.tracks[0]).trackTime * 30).toInt() > 20
            scene.stickSprite.setVisible(shouldShow)
        }
    }

    enum class StickPlayState {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK
    }

    companion object {
        private val DOG_DISTANCE = 120f
        private val MAX_Z = 517f
        private val STICK_OFFSET = Vector2(55f, 2f)
        /**
         * Returns DOG_DISTANCE, 120, the same value the init block stores in dogDistance.
         */
        fun getDogDistance(): Float {
            return DOG_DISTANCE
        }
    }
}
