/*
 * Moves an animal one level up or down by queuing a ZTransition to the neighbouring level's world
 * z and a deferred change of the animal's level id, then finishing. Direction 3 uses the current
 * level's back transition and 4 its forward transition. Any other direction, an unknown current
 * level, or a missing transition throws.
 */
package app.animal

import app.script.ActivityResult
import animation.transition.ZTransition
import level.LevelInfo
import log.Log
import app.walk.WalkLevel

class TransitionActivity(private val transitionDirection: Int) : WalkScript("transition") {

  override fun handleActivity(activityId: String): ActivityResult {
    // Returns REJECT for every activity id, whereas the walk activities return PASS.
    return ActivityResult.REJECT
  }

  override fun update() {
    check(animal.currentLevel.levelId != LevelInfo.LevelId.unknown())
    when (transitionDirection) {
      // up
      3 -> {
        if (animal.currentLevel.levelId == WalkLevel.LevelId.BACKYARD) {
          Log.put("animal", animal.toString())
          Log.put("animal.name", animal.name)
          throw IllegalStateException("up from backyard")
        }
        val toLevel = animal.requireLevelObject(3)
        val transition = checkNotNull(animal.currentLevel.backTransition)
        add(ZTransition(transition.name, "motion", toLevel.worldZ, transition.isFlipped))
        // The level id changes only after the transition has been queued to play, so the animal
        // keeps its old level while it runs.
        addCallbackLater { animal.currentLevelId = toLevel.levelId }
      }
      // down
      4 -> {
        val toLevel = animal.requireLevelObject(4)
        if (toLevel == null) {
          throw IllegalStateException("down level is null, levelId="+animal.currentLevelId+", animal="+animal.name)
        }
        val transition = checkNotNull(animal.currentLevel.forwardTransition)
        add(ZTransition(transition.name, "motion", toLevel.worldZ, transition.isFlipped))
        addCallbackLater { animal.currentLevelId = toLevel.levelId }
      }
      else -> {
        throw IllegalStateException("Unexpected direction=" + transitionDirection)
      }
    }
    finishActivity()
  }

}
