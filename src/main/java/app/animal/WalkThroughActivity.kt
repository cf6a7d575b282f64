package app.animal

import util.DirectionMath
import app.hero.Horse
import animation.transition.ActorMove

/**
 * Walks the animal across the screen from the off-viewport edge behind its facing direction.
 */
class WalkThroughActivity(private val walkPath: String?) : WalkScript("walk_through") {

  override fun detach() {
    animal.setWalkPath(null)
  }

  override fun update() {
    if (!animal.isActivityFinished) {
      animal.show()
    }
    if (walkPath != null) {
      animal.setWalkPath(Horse.fromPath(walkPath))
    }
    landscapeActor.worldX = actor.getOffViewportWorldX(DirectionMath.opposite(direction), landscapeActor.worldZ)
    // Without flag bit 1, start a further 200 units back so the animal is fully off screen before
    // entering.
    if (!hasFlag(1u)) {
      landscapeActor.worldX = landscapeActor.worldX - DirectionMath.sign(direction) * 200
    }
    actor.setFlags(200f)
    var move = ActorMove()
    move.setUseWorldTarget(false)
    add(move)
  }

  companion object DEFAULT {

  }

}
