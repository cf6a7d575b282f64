package wander.second

import animation.transition.ActorMove
import animation.transition.StartMoveCommand
import animation.transition.StopMoveCommand
import app.animal.AnimalPose
import util.DirectionMath
import village.cat.CatActorBase
import kotlin.random.Random

/**
 * The cat turns round and walks back one to three walk cycles.
 */
class WanderSecondTask : CatActorBase() {
    override fun onEnter() {
        playPose(AnimalPose.STAND)
        add(TurnActivity(DirectionMath.opposite(direction)))
        add(StartMoveCommand())
        add(ActorMove(Random.nextInt(1, 4)))
        add(StopMoveCommand())
    }
}
