/*
 * Queues a standing pose, a walk to the fixed x position and a deferred exit check, then finishes
 * right after queuing them.
 */
package app.animal

import app.script.ActivityResult
import app.script.Target
import util.DirectionMath

class AnimalWalkActivity(private val targetX: Float) : WalkScript("animalWalk") {

  override fun handleActivity(activityId: String): ActivityResult {
    return ActivityResult.PASS
  }

  override fun update() {
    playPose(AnimalPose.STAND)
    addScript(GoTargetActivity(Target(targetX)))
    // Marks the animal as exited once it is beyond the viewport edge
    addCallbackLater {
      val offViewportWorldX = animal.getOffViewportWorldX(animal.direction)
      // Multiplying by the facing sign makes one test work both ways: facing sign -1 with the edge
      // at 0 and worldX -30 gives 30, which is positive.
      if ((animal.worldX - offViewportWorldX) * DirectionMath.sign(animal.direction) > 0) {
        animal.exited()
      }
    }
    finishActivity()
  }

}
