/*
 * Runs a sunbathing activity for the grandpa actor: it may start only in warm, sunny, dry weather,
 * picks one spot at random, lies down there and plays a weighted random chain of idle poses.
 * onStart faces a random way and queues the lie-down animation. Each planning round, onThinkStart
 * reads track 0's current animation to tell if he lies on his stomach and queues one matching
 * idle. After 120 seconds he rolls back if needed, gets up and planning ends. Sunbathe animations
 * play at 0.75 speed, and the actor-event listener is added on enter and removed on dispose.
 */
package app.grandpa

import animation.transition.IdleTask
import app.script.LevelActorBase
import app.script.Target
import event.EventBus
import geom.Vector2
import script.ActorScript
import random.RandomSelector
import kotlin.random.Random

class GrandpaSunbathe : GrandpaActivity("grandpa_sunbathe"), EventBus.EventListener<EventBus.ActorEvent> {
    /**
     * Checked with elapsed time in onThinkStart; either one ends the session.
     */
    private var finished = false
    private val animSpeed = 0.75f
    private val sunbatheAnims = arrayOf(
        "sunbathe/start", "sunbathe/end", "sunbathe/idle",
        "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2"
    )

    override fun canStart(): Boolean {
        // Starts only when it is at least 16 degrees, the sun is above 15 degrees elevation and no
        // rain is falling.
        return this.context.state.weather.temperature >= 16f && this.context.state.sunElevation() > 15.0 && !this.context.state.weather.isRaining
    }

    /**
     * Lazy, so the random spot is built once and getPlayTarget returns the same target on every
     * call.
     */
    private val spot = lazy {
        SunbatheTask()
    }

    override fun getPlayTarget(): Target {
        return this.spot.value
    }

    override fun canUseBaseAnim(baseAnim: String): Boolean {
        // The stomach poses are barred as base animations; all other names go to the parent rule.
        if (listOf(
                "sunbathe/idle_stomach",
                "sunbathe/rotation",
                "sunbathe/rotation2"
            ).contains(baseAnim)
        ) return false
        return super.canUseBaseAnim(baseAnim)
    }

    override fun onAfterExit() {
        grandpa.setBaseAnim(GrandpaActivity.NAKED_SKINS.random(Random))
    }

    override fun onThinkStart() {
        val onStomach = listOf("sunbathe/idle_stomach", "sunbathe/rotation")
            .contains(this.actor.trackAnims.get(0))
        // Once finished, or after 120 seconds, the closing moves are queued and no further round
        // is planned.
        if (this.finished || (this.elapsedSeconds > 120f)) {
            if (onStomach) {
                // rotation2 turns him back from his stomach so that sunbathe/end starts from the
                // back pose.
                add(IdleTask("sunbathe/rotation2"))
            }
            add(IdleTask("sunbathe/end"))
            this.endPlanning()
            return
        }
        if (onStomach) {
            // Weights 3 and 1 give a 75% chance to stay on the stomach and 25% to roll back.
            if (RandomSelector(
                    arrayOf(
                        Pair(3f, 0),
                        Pair(1f, 1)
                    )
                ).select() == 0
            ) add(IdleTask("sunbathe/idle_stomach"))
            else add(IdleTask("sunbathe/rotation2"))
        } else {
            // Weights 2, 2 and 1 give 40% idle, 40% idle2 and 20% rotation, which turns him onto
            // his stomach for the next round.
            val idle = RandomSelector(
                arrayOf(
                    2f to "sunbathe/idle",
                    2f to "sunbathe/idle2",
                    1f to "sunbathe/rotation"
                )
            ).select()
            add(IdleTask(idle))
        }
    }

    override fun getSpeedFor(trackIndex: Int, animName: String): Float {
        val selected = this.sunbatheAnims.any { it == animName }
        return if (selected) this.animSpeed else super.getSpeedFor(trackIndex, animName)
    }

    override fun getPickWeight(): Float {
        // Doubles the parent weight, e.g. 1.0 becomes 2.0.
        return super.getPickWeight() * 2
    }

    override fun onEnter() {
        this.eventBus.addListener(this)
    }

    override fun onDispose() {
        this.eventBus.removeListener(this)
    }

    fun handleEvent(event: EventBus.ActorEvent) {
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        handleEvent(event)
    }

    override fun onStart() {
        setDirection(if (Random.nextBoolean()) 1 else 2)
        add(IdleTask("sunbathe/start"))
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        // The end animation becomes rotation/0 when played forward and has no walk animation
        // backward.
        if (walkAnim == "sunbathe/end") {
            if (forward) return "rotation/0"
            return null
        }
        return super.resolveWalkAnim(walkAnim, forward)
    }


    /**
     * Play target whose script is this activity, placed on a node with an offset.
     */
    private inner class SunbatheTask : LevelActorBase() {
        override fun createScript(): ActorScript {
            return this@GrandpaSunbathe
        }

        init {
            this.direction = if (Random.nextBoolean()) 1 else 2
            // factor lies in [0.4, 0.6).
            val factor = 0.4f + Random.nextFloat() * 0.2f
            // Each of three spots has a one-in-three chance. For 0 and 1 the offset is factor
            // times the vector from the node to its neighbour, so factor 0.5 puts him halfway
            // between nodes 0 and 52 or 52 and 50. For the rest he is 60 to 90 units along x from
            // node 46.
            when (Random.nextInt(3)) {
                0 -> {
                    nodeId = 0
                    setOffsets(nav.getNode(52).position.minus(nav.getNode(nodeId).position).times(factor))
                }

                1 -> {
                    nodeId = 52
                    setOffsets(nav.getNode(50).position.minus(nav.getNode(52).position).times(factor))
                }

                else -> {
                    nodeId = 46
                    setOffsets(Vector2(factor * 150f, 0f))
                }
            }
        }
    }

    companion object
}
