/*
 * Sends the animal across the view: it is placed off the edge behind its facing direction, and an
 * ActorMove without a world target is queued. detach clears any gait set here.
 */
package app.animal

import util.DirectionMath
import app.hero.Horse
import animation.transition.ActorMove

class WalkThroughActivity(private val gaitName: String?) : WalkScript("walk_through") {

  override fun detach() {
    animal.gait = null
  }

  override fun update() {
    if (!animal.isActivityFinished) {
      animal.show()
    }
    if (gaitName != null) {
      // An animal that may not run walks through at its walk.
      animal.gait = if (animal.canRun()) Horse.findGait(gaitName) else null
    }
    actor.worldX = actor.getOffViewportWorldX(DirectionMath.opposite(direction), actor.worldZ)
    // Without flag 1, the animal starts a further 200 out.
    if (!hasFlag(1)) {
      actor.worldX = actor.worldX - DirectionMath.sign(direction) * 200
    }
    actor.setOffset(200f)
    var move = ActorMove()
    move.setUseWorldTarget(false)
    add(move)
  }

  companion object DEFAULT {

  }

}
