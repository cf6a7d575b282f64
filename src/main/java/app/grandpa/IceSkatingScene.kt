/*
 * Runs grandpa's ice-skating activity, allowed only in winter when it is not raining. onStart
 * preloads two sounds, picks the base pose and either jumps straight into a mid-air "lastochka" or
 * brings the actor to node 18 before the "start" animation. Each think then queues one random
 * skate figure, and after 180 seconds it queues the finish sequence instead. Every
 * SkateAnimationAction plays on track 0 and turns the animation's "snd", "turn" and "snd_long"
 * events into sounds. The short sound it chose last is kept so that the next one differs.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import audio.SoundBank
import sound.SoundTrack
import kotlin.random.Random
import util.DebugFlags
import text.IndexedNames
import util.RandomUtil
import rs.lib.mp.spine.SpineTrackEntry

class IceSkatingScene : GrandpaActivity("grandpa_ice_skating") {
    companion object {
        /**
         * The pool that onThinkStart picks from at random, one figure per think.
         */
        private val skateAnimations = arrayOf(
            "skates/skating",
            "skates/skating2",
            "skates/toe_loop",
            "skates/lastochka"
        )
        val shortSkateSounds = IndexedNames.generate("village/skate_short_", 5, 1)
    }

    /**
     * Created on first access and released in onDispose; every sound used by this scene comes from
     * it.
     */
    val soundBank: SoundBank by lazy { SoundBank() }
    private var finished = false

    /**
     * Assigned in onStart; event handlers that play it must only run after onStart.
     */
    lateinit var longSound: SoundTrack
    /**
     * Index into shortSkateSounds of the short sound played last, starting at 0.
     */
    private var lastShortSound = 0

    lateinit var turnSound: SoundTrack
    private var pendingAnim: String? = null

    fun setPendingAnim(anim: String?) {
        pendingAnim = anim
    }

    override fun onBeforeStep(transition: Transition) {
        // Culling is re-enabled before the base step, which undoes the disable that
        // SkateAnimationAction.start applies.
        getSpineObject().setUseCulling(true)
        super.onBeforeStep(transition)
    }

    override fun onThinkStart() {
        // Keeps skating while elapsed time is at most 180 s; past that, grandpa finishes, moves to
        // node 2, idles and goes home.
        if (!finished && !(getElapsedSeconds() > 180.0f)) {
            val randomAnim = RandomUtil.pick(skateAnimations)
            add(SkateAnimationAction(randomAnim))
            return
        }
        add(SkateAnimationAction("skates/finish"))
        add(ActorMove(2, ActorMove.MoveMode.MOVE))
        add(IdleAction())
        add(GrandpaActor.HomeInTask(grandpa))
        add(EndAction())
    }

    override fun canStart(): Boolean = !context.state.weather.isRaining && context.state.season.getId() == "winter"

    override fun onStart() {
        // Both sounds are preloaded here, so the first event that plays them does not wait on
        // loading.
        this.longSound = soundBank.getSound("village/skate_long.ogg")
        this.longSound.preload()
        this.turnSound = soundBank.getSound("village/skate_turn.ogg")
        this.turnSound.preload()

        grandpa.setBaseAnim("sport2")

        // A "jump" request skips walking: the actor is placed 80 to the right of node 18 and 50
        // deeper, and "lastochka" starts 220 frames in, about 7.33 s at 30 fps.
        if (pendingAnim == "jump") {
            trackController.reset()
            val point18 = nav.getNode(18).getPosition()
            actor.setWorldX(point18.getData()[0] + 80f)
            actor.setWorldZ(point18.getData()[1] + 50f)
            val entry = trackController.setAnimation(0, "skates/lastochka", false)
            getSpineObject().setUseCulling(false)
            checkNotNull(entry)
            entry.setTrackTime(220/30.0f)
        } else {
            // With flag 1 the actor appears at node 18 directly; otherwise it walks via node 3 to
            // node 18.
            if (hasFlag(1)) {
                spawn(18)
            } else {
                prepareWalk()
                add(ActorMove(3, ActorMove.MoveMode.MOVE))
                add(ActorMove(18, ActorMove.MoveMode.MOVE))
            }

            add(SkateAnimationAction("skates/start"))
        }
    }

    override fun onDispose() {
        soundBank.dispose()
    }

    inner class SkateAnimationAction(private val animName: String) : Transition() {
        override fun describe() = "action($animName)"

        override fun start() {
            val entry = trackController.setAnimation(0, animName, false)
            checkNotNull(entry)
            entry.setListener { _, type, _, name ->
                handleSoundEvent(type, name)
            }

            if (DebugFlags.isDebug && animName == "skates/start") {
                // Debug builds jump 100 frames into the start animation, about 3.33 s.
                entry.setTrackTime(100/30.0f)
            }

            // Culling is turned off while a skating animation plays; setState turns it back
            // on before each render pass.
            getSpineObject().setUseCulling(false)
        }

        override fun onTick(dtSec: Float) {
            // Progress is driven by simpleStateUpdateWaitTrack on track 0, the same track that
            // start() set.
            simpleStateUpdateWaitTrack(0, dtSec)
        }

        private fun handleSoundEvent(type: Int, name: String) {
            // sounds are played only for listener calls of type 5
            if (type == SpineTrackEntry.EVENT) {
                when (name) {
                    "snd" -> {
                        val sounds = shortSkateSounds
                        var index = RandomUtil.randomIndex(sounds)
                        // avoid repeating the previous short sound
                        if (index == lastShortSound) {
                            // An offset of 1 to size-1 wraps to any other index; with 5 names,
                            // last 2 and a repeated pick of 2 give 3, 4, 0 or 1.
                            index = (index + (Random.nextInt(sounds.size - 1) + 1)) % sounds.size
                        }

                        soundHelper.playSound(soundBank.getSound(sounds[index] + ".ogg"), volume = 1.0f)
                        lastShortSound = index
                    }

                    "turn" -> {
                        soundHelper.playSound(turnSound)
                    }

                    "snd_long" -> {
                        soundHelper.playSound(longSound, volume = 1.0f)
                    }
                }
            }
        }
    }
}
