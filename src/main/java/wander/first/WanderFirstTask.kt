package wander.first

import animation.transition.ActorMove
import animation.transition.StartMoveCommand
import animation.transition.StopMoveCommand
import app.animal.AnimalPose
import geom.Vector2
import util.DirectionMath
import village.cat.CatActorBase
import kotlin.random.Random

/**
 * The cat walks on the way it faces for two to five walk cycles and stops, within the view.
 */
class WanderFirstTask : CatActorBase() {
    override fun onEnter() {
        // The cat stands before it starts to move.
        playPose(AnimalPose.STAND)
        add(StartMoveCommand())
        // Random.nextInt(2, 6) gives 2 to 5 cycles. For example, with sign 1 and 3 cycles from x
        // 100, the target is 100 + 3 * 60 = 280, before it is clamped into the view. coerceIn
        // throws when the view range's start is above its end.
        add(ActorMove(Vector2(withinView(actor.worldX + DirectionMath.sign(direction) * Random.nextInt(2, 6) * STEP), actor.worldZ)))
        add(StopMoveCommand())
    }

    companion object {
        /**
         * How far the cat goes in one walk cycle.
         */
        const val STEP = 60f

        /**
         * The x the cat walks to, kept within the view (a cat off it comes back).
         */
        fun CatActorBase.withinView(x: Float): Float = actor.getInnerViewportRange().let { x.coerceIn(it.start, it.end) }
    }
}
