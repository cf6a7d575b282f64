/*
 * Runs grandpa's chicken-feeding sit. onEnter queues a walk out, an optional stretch, a move to
 * the bench offset at node 34, a sit and a first feed clip. After that, each think call queues one
 * weighted idle or feed clip until 120 s pass, then queues getting up and the walk home.
 * FeedAnimAction makes the flock peck at node 34 once per feed clip, using the canFeed flag it
 * re-arms at each start.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import event.EventBus
import geom.Vector2
import random.RandomSelector
import spine.actor.AnimParams

class GrandpaChickenFeed : GrandpaActivity("grandpa_bench_chicken_feed"), EventBus.EventListener<EventBus.ActorEvent> {
    /**
     * Only index 0, the sit clip, is read, by SitAction.
     */
    private val idleAnims = arrayOf(
            "bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken"
    )
    /**
     * Weighted picks: the feed clip has weight 2 and each plain idle has weight 1.
     */
    private val randomIdle = run {
        val items = arrayOf(
                1f to "bench/bench_idle_1",
                1f to "bench/bench_idle_2",
                2f to "bench/bench_idle_feed_chicken"
        )
        RandomSelector(items)
    }

    /**
     * Repeating the sit clip blends over 0.1 s; every other pair uses the base rule.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == next) {
            if (cur == "bench/bench_sit") {
                return 0.1f
            }
        }
        return super.getBlendDuration(cur, next)
    }

    private var feedDone = false

    private var canFeed = true

    override fun think() {
        // Either condition starts the leave sequence. For example, at elapsedSeconds 121 no more
        // feed clips are queued and he gets up and heads home.
        if (feedDone || elapsedSeconds > 120f) {
            add(GetUpAction())
            add(DelayAction(2))
            add(IdleAction())
            add(GrandpaActor.HomeInTask(grandpa))
            add(EndAction())
            return
        } else add(FeedAnimAction(randomIdle.select()))
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            // Going forward, the sit clip turns through the rotation clip; otherwise it uses none.
            return if (!forward) null else "rotation/0"
        }

        return super.resolveWalkAnim(walkAnim, forward)
    }

    override fun onEvent(event: EventBus.ActorEvent) {
    }

    /**
     * Unsubscribes after base cleanup; there is no music or sticky event to remove here.
     */
    override fun onDispose() {
        super.onDispose()
        eventBus.removeListener(this)
    }

    override fun onEnter() {
        direction = 1
        // He comes out of the house first.
        prepareWalk()

        // Stretches first only when grandpa is in a good mood and his hands are free.
        if (mood.isActive() && !human.hasCarry()) {
            add(StretchAction())
        }
        // Same seat as the bench target: x offset from benchController for this actor, depth 65,
        // at node 34.
        val offset = Vector2(arena.benchController.getOffset(actor), 65f)
        val move = ActorMove(34, ActorMove.MoveMode.MOVE_OFFSET)
        move.setOffset(offset)
        add(move)
        add(SitAction())
        add(FeedAnimAction("bench/bench_idle_feed_chicken"))


        super.onEnter()
    }

    inner class FeedAnimAction(private val animName: String) : Transition() {

        override fun describe() = "action(${animName})"

        override fun start() {
            // Re-armed at each start, so each feed clip throws feed to node 34 once.
            canFeed = true

            trackController.setAnimation(0, animName, false)
        }

        override fun onTick(deltaTime: Float) {
            val entry = actor.tracks[0]
            // The feed lands at node 34, and the chickens near it come to peck, once the feed clip
            // is more than half done, for example after 1.1 s of a 2 s clip.
            if (animName == "bench/bench_idle_feed_chicken" && canFeed && entry != null && entry.trackTime / entry.trackDuration > .5f) {
                arena.chickenFlock.peckAt(34)
                canFeed = false
            }

            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
        }
    }

    inner class SitAction : Transition() {

        override fun describe() = "sit"

        override fun start() {
            // Index 0 of idleAnims is the sit clip.
            trackController.setAnimation(0, idleAnims[0], false)
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
        }

    }

    inner class GetUpAction : Transition() {

        override fun describe() = "getup"

        override fun start() {
            trackController.setAnimation(0, AnimParams("bench/bench_sit", false, false, true))
        }

        override fun onTick(deltaTime: Float) {
            // The leave sequence waits on this clip before the delay and the walk home run.
            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
        }

    }

    companion object {
    }
}
