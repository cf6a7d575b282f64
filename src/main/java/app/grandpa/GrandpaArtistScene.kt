/*
 * Runs grandpa's painting activity, either a summer tree or the Mona Lisa, by queuing tasks that
 * the base activity plays in order. onActivate sets speeds, and for variant 1 it asks over the
 * event bus for a partner. It falls back to variant 0 unless flag 2 is set or a response is
 * already stored, then spawns or walks in at a position chosen by variant. think ends any running
 * pair scene and queues the painting steps (variant 0 only), a move, an idle, a variant-specific
 * home-in and the end. A grandma response of 1 hands control to a shared Mona Lisa script instead.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import app.milking.DualActorScript
import app.milking.MonaLisaScript
import util.DebugFlags
import event.EventBus
import util.DirectionMath
import geom.Vector2
import rs.core.p
import text.IndexedNames
import kotlin.Pair

/**
 * Grandpa paints a summer tree or the Mona Lisa, then walks home.
 */
class GrandpaArtistScene(private var variant: Int) : GrandpaActivity("grandpa_artist"), EventBus.EventListener<EventBus.ActorEvent> {

    private var actionActive = false          // set once the Mona Lisa start action has played
    private var interactionResponse: Int = 0

    /**
     * Installed as the actor's speed function in onActivate: every walk animation, including the
     * Mona Lisa walk2, moves at base speed times speed factor, and every other name gets NaN.
     */
    private fun walkSpeed(scene: GrandpaArtistScene, name: String, progress: Float): Float {
        if (scene.isWalkAnim(name) || name == "artist/monalisa/walk2") {
            return scene.getActor().getBaseSpeed() * scene.getActor().getSpeedFactor()
        }
        return Float.NaN
    }

    private fun isWalkAnim(name: String): Boolean {
        return name == "artist/walk" || name == "artist/summer_tree/walk2" || name == "artist/diagonal_walk_45" || name == "artist/monalisa/diagonal_walk_from_45" || name == "artist/diagonal_walk_from_45"
    }

    override fun homeOutTransition(index: Int): Pair<String, String> {
        // Any index other than 1 throws IllegalArgumentException, so only one home-out pair
        // exists.
        require(index == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * Listed pairs cut with no blend. For example, cur "" with next "artist/start" gives 0, so the
     * first action snaps in. Any Mona Lisa start or finish involvement also gives 0, and all other
     * pairs use the base duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        return if (cur == "" && next == "artist/start") {
            0.0f
        } else if (next == "artist/home_out") {
            0.0f
        } else if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") {
            0.0f
        } else if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2" || cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45" || cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            0.0f
        } else if (cur == "artist/monalisa/start") {
            0.0f
        } else if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
            0.0f
        } else {
            super.getBlendDuration(cur, next)
        }
    }

    override fun think() {
        val active = human.pairScene
        if (active != null && !active.isEnded()) {
            human.pairScene?.end()
        }
        human.setInteraction(null)

        if (variant == 0) {
            add(ArtistActionTask("artist/start"))
            // Six rounds, i = 0..5: each queues the i-th paint animation, preceded by the i-th
            // idle whenever nextInt(3) returns 0. The result is six paint steps and zero to six
            // idles, and both name arrays must hold at least six entries.
            for (i in 0..5) {
                if (getRandomSource().nextInt(3) == 0) {
                    add(ArtistActionTask(summerTreeIdleAnims[i]))
                }
                add(ArtistActionTask(summerTreePaintAnims[i]))
            }
            add(ArtistActionTask("artist/summer_tree/finish"))
        }

        add(ActorMove(2, ActorMove.MoveMode.MOVE))
        add(IdleAction())

        val homeIn = GrandpaActor.HomeInTask(grandpa)
        // The home-in pair depends on the final variant, which onActivate may already have
        // switched from 1 to 0.
        homeIn.setAnimPair(if (variant == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in"))
        add(homeIn)

        add(EndAction())
    }

    /**
     * Only the plain "walk" set is remapped. For example, angle 30 forward gives
     * "artist/diagonal_walk_45". Angle 10 forward with direction 1 gives "artist/walk", and with
     * another direction gives the variant's walk2. Backward, below 20 degrees uses "artist/walk",
     * otherwise a variant-specific diagonal.
     */
    override fun getAnimationName(angleDeg: Float, forward: Boolean): String {
        return if (getActor().getWalkName() == "walk") {
            if (forward) {
                if (angleDeg < 20.0f) {
                    if (getDirection() == 1) {
                        "artist/walk"
                    } else if (variant == 1) {
                        "artist/monalisa/walk2"
                    } else {
                        "artist/summer_tree/walk2"
                    }
                } else {
                    "artist/diagonal_walk_45"
                }
            } else if (angleDeg < 20.0f) {
                "artist/walk"
            } else if (variant == 1) {
                "artist/monalisa/diagonal_walk_from_45"
            } else {
                "artist/diagonal_walk_from_45"
            }
        } else {
            super.getAnimationName(angleDeg, forward)
        }
    }

    /**
     * Walk animations play at the actor's speed factor, matching the factor used for movement
     * speed in walkSpeed.
     */
    override fun getSpeedFor(track: Int, name: String): Float {
        return if (isWalkAnim(name) || name == "artist/monalisa/walk2") {
            getActor().getSpeedFactor()
        } else super.getSpeedFor(track, name)
    }

    fun onInteractionEvent(event: EventBus.ActorEvent) {
        if (DebugFlags.verbose && isVerbose()) {
            p("===" + navigation.getName() + ".onEvent(" + event.name + ")")
        }
        // Any event name other than "interaction_response" is ignored, and a response without a
        // sender throws IllegalStateException.
        if (event.name != "interaction_response") return
        val source = event.sender
            ?: error("Required value was null.")
        // Only grandma's responses count. A value of 1 starts the shared Mona Lisa script.
        if (source.actor == arena.grandma) {
            // The stored response is also read in onActivate to decide whether variant 1 is kept.
            interactionResponse = event.value
            if (interactionResponse == 1) {
                val script = MonaLisaScript(this, source, DualActorScript.StartMode.NONE)
                human.setInteraction(script)
                // The pair's thinking takes over both scenes as their queues run dry.
                script.start()
            }
        }
    }

    override fun onEvent(event: EventBus.ActorEvent) { onInteractionEvent(event) }

    override fun onAttach() { getEventBus().addListener(this) }

    override fun onActivate() {
        setBaseSpeed(1.2f)
        // Speed and queue rate are set before the variant check, so both variants share them.
        getScriptQueue().setRate(0.1f)
        getActor().setSpeedConfig { name, progress -> walkSpeed(this, name, progress) }

        if (variant == 1) {
            val bus = getEventBus()
            bus.addListener("interaction_response", this)
            bus.post(EventBus.ActorEvent("interaction_request", this, getFlags()))
            // The check runs right after the post, so only a response stored by then, or flag 2,
            // keeps variant 1.
            if (!hasFlag(2) && interactionResponse == 0) {
                variant = 0
            }
        }

        val startPos: Vector2
        val spawnTrack: Int
        // Variant 1 starts at (-100, -20) on track 7, and variant 0 at the origin on track 46.
        if (variant == 1) {
            startPos = Vector2(-100.0f, -20.0f)
            spawnTrack = 7
        } else {
            startPos = Vector2(0.0f, 0.0f)
            spawnTrack = 46
        }

        // With flag 1, grandpa appears directly at the start, facing direction 1. Otherwise he
        // walks in, and a DelayAction carries the same track and position.
        if (hasFlag(1)) {
            setDirection(1)
            spawn(spawnTrack, startPos.x, startPos.y)
        } else {
            prepareWalk()
            startWalking()
            add(DelayAction(spawnTrack, startPos, true))
        }
    }

    override fun update(ms: Long) {
        super.update(ms)
    }

    /**
     * One queued animation on track 0. The task ticks by waiting on that track, so the queue moves
     * on only when the animation finishes.
     */
    inner class ArtistActionTask(actionId: String) : Transition() {
        private val actionName: String = actionId
        private val description = "action(${actionId})"
        override fun describe(): String = description

        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        override fun start() {
            // The queue's velocity is zeroed so that each action starts without leftover
            // movement.
            val vector = getScriptQueue().getVelocity()
            vector.data[0] = 0.0f
            vector.data[1] = 0.0f
            vector.data[2] = 0.0f

            // The action after a Mona Lisa start flips the facing direction once. Example:
            // "artist/monalisa/start" sets the flag, and the next task turns grandpa around and
            // clears it, unless that task is again the start.
            if (actionActive) {
                actionActive = false
                setDirection(DirectionMath.opposite(getDirection()))
            }

            actionActive = actionName == "artist/monalisa/start"
            getTrackController().setAnimation(0, actionName, false)
        }
    }

    companion object {
        private val summerTreePaintAnims: Array<String>
        private val summerTreeIdleAnims: Array<String>
        private val monaLisaPaintAnims: Array<String>
        private val monaLisaIdleAnims: Array<String>

        init {
            // The summer-tree arrays feed think, while the Mona Lisa arrays are exposed only
            // through the accessors below.
            summerTreePaintAnims = IndexedNames.generate("artist/summer_tree/paint_", 6, 1)
            summerTreeIdleAnims = IndexedNames.generate("artist/summer_tree/idle_", 6, 1)
            monaLisaPaintAnims = IndexedNames.generate("artist/monalisa/paint_", 6, 1)
            monaLisaIdleAnims = IndexedNames.generate("artist/monalisa/idle_", 7, 1)
        }

        fun monaLisaIdleAnimations(): Array<String> = monaLisaIdleAnims

        fun monaLisaPaintAnimations(): Array<String> = monaLisaPaintAnims
    }
}
