package app.grandpa

import animation.transition.EndAction
import animation.transition.IdleAction
import geom.Vector2
import rs.core.log
import random.RandomSelector
import util.DebugFlags
import village.action.ActorUtil
import village.action.HomeAnimNames
import village.action.HomeEnterCommand
import village.action.HomeExitCommand
import kotlin.random.Random

/**
 * Walks out of its home to the bench, idles there with random animations
 * and walks back home once [idleDelay] has passed.
 */
abstract class CoffeeBreakActor(id: String) : ActorUtil(id) {

    /**
     * The idle time is chosen once per instance: 15 s with debug flags, otherwise 60–120 s.
     */
    private var idleDelay = if (DebugFlags.enabled) 15_000L else Random.nextLong(60_000L, 120_000L)

    val seatOffset: Vector2
        get() = Vector2(
            arena.benchController.getOffset(human),
            65f
        )

    protected abstract val idleAnimations: Array<Pair<Float, String>>

    override fun onThinkStart() {
        // Once the idle time has passed, the actor is placed at bench node 34 plus the seat offset
        // and plays the walk-home chain; before then, each think picks one weighted bench
        // animation.
        if (elapsedSeconds * 1000 > idleDelay) {
            // time is up, walk back home

            actor.setWorldPositionXZ(nav.getNode(34).position.plus(seatOffset))
            human.setDirection(1)

            addPlayAnimationBlendless("coffee/stand")
            // The position change is queued between the two animations so that it happens when the
            // walk-home clip starts, not straight away.
            addCallbackLater { moveToDoor() }
            addPlayAnimationBlendless("coffee/walk_to_home")
            add(IdleAction())
            add(HomeEnterCommand())
            add(EndAction())
        } else {
            addPlayAnimationBlendless(
                RandomSelector(idleAnimations).select())
        }
    }

    private fun faceRight() {
        human.clearAllTracks()
        human.setDirection(1)
    }

    private fun moveToSeat() {
        actor.setWorldPositionXZ(nav.getNode(34).position.plus(seatOffset))
    }

    private fun moveToDoor() {
        human.setDirection(2)
        actor.setWorldPositionXZ(nav.getNode(2).position)
    }

    override fun onFinish() {
        human.setHomeAnimNames(null)
    }

    override fun onStart() {
        setDirection(1)

        human.setHomeAnimNames(HomeAnimNames("coffee/home_out", "coffee/home_in"))

        // With flag 1 the actor appears already seated; otherwise it exits home and walks to the
        // bench.
        if (hasFlag(1)) {
            spawn(34, seatOffset.x, seatOffset.y)
        } else {
            // project node 34 to the screen
            val projector = actor.requireProjector()
            val seatScreenPos = projector.project(
                Vector2(nav.getNode(34).position.plus(seatOffset))
            )
            val doorPos = nav.getNode(2).position
            val spineBenchDelta = Vector2(
                projector.toWorldX(seatScreenPos.data[0], doorPos.data[1]),
                projector.toWorldY(seatScreenPos.data[1], doorPos.data[1])
            ).minus(Vector2(doorPos.data[0], 0f)).times(actor.projectorScale)

            // The Y component is negated because screen Y and spine Y run in opposite directions.
            spineBenchDelta.data[1] = -spineBenchDelta.data[1]

            log("spineBenchDelta=$spineBenchDelta")

            add(IdleAction())
            add(ActorUtil.ClearAnimation())
            add(HomeExitCommand())
            addCallbackLater { faceRight() }
            addPlayAnimationBlendless("coffee/walk_to_bench")
            // After walking to the bench, the body jumps to the home-offset point so that it lines
            // up with the sitting animation.
            addCallbackLater { moveToSeat() }
            addPlayAnimationBlendless("coffee/sit")
        }
    }

    companion object
}
