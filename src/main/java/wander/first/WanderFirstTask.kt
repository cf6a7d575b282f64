package wander.first

import animation.transition.ActorMove
import animation.transition.StartMoveCommand
import animation.transition.StopMoveCommand
import app.animal.AnimalPose
import village.cat.CatActorBase
import kotlin.random.Random

/**
 * The cat walks on the way it faces for two to five walk cycles and stops.
 */
class WanderFirstTask : CatActorBase() {
    override fun onEnter() {
        playPose(AnimalPose.STAND)
        add(StartMoveCommand())
        add(ActorMove(Random.nextInt(2, 6)))
        add(StopMoveCommand())
    }
}
