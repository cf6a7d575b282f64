/*
 * Walks an animal to a Target and then passes control on, crossing to another level through the
 * viewport edge when the target lies on a different level. update queues stand, turn and move
 * steps. When placement is forced by a flag or pause, planNextStep picks a random outgoing segment
 * whose index is used as a direction. If the target is a LevelActorBase, its own script runs first
 * and switchLevel follows when that script ends. switchLevel queues a TransitionActivity for
 * vertical directions or a TurnActivity for horizontal ones. onResume goes straight to
 * planNextStep.
 */
package app.animal

import app.script.ActivityResult
import app.script.ActorView
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import animation.transition.DelayTask
import animation.transition.MoveTo
import animation.transition.SetModeCommand
import script.ActorScript
import level.LevelInfo
import log.Log
import geom.Vector2
import util.DebugFlags
import util.DirectionMath
import util.RandomUtil
import app.walk.WalkLevel
import rs.core.formatStackTrace
import spine.actor.SpineActor
import kotlin.math.abs
import kotlin.math.hypot

class GoTargetActivity(private val target: Target) : WalkScript("goTarget") {

  /**
   * When true, update skips walking and snaps the actor onto the target, the same as the first
   * flag bit.
   */
  var paused: Boolean = false;

  /**
   * Mode name given to SetModeCommand before each MoveTo queued by update.
   */
  var motion = "walk"

  /**
   * Exposed to Java under the name motionTo.
   */
  @JvmName("motionTo")
  fun setMotion(value: String) {
    motion = value
  }
  /**
   * Set only from the visual debug flag; when true, update adds the sprite at the resolved
   * destination.
   */
  private var attachSprite = DebugFlags.isVisualDebug

  override fun handleActivity(activityId: String): ActivityResult {
    return ActivityResult.PASS
  }

  /**
   * Created on first access, which detach also triggers.
   */
  private val sprite by lazy {
    ActorView(landscape)
  }

  /**
   * Switches animal to the next level, or turns it for a horizontal direction
   */
  private fun switchLevel(direction: Int) {
    // Requires a known current level; check throws IllegalStateException otherwise.
    check(animal.currentLevel.levelId != LevelInfo.LevelId.unknown())
    // Vertical moves need an Animal; any other actor type falls through to the turn check.
    var spineActor =  (actor as? Animal)
    if (spineActor != null) {
      if (DirectionMath.isVertical(direction)) {
        // 3 is up, 4 is down
        if (direction == 3 && spineActor.currentLevel.levelId == WalkLevel.LevelId.BACKYARD) {
          Log.put("animal.name", spineActor.name)
          Log.put("target", target.toString())
          throw IllegalStateException("up from backyard")
        }
        if (direction == 4 && spineActor.currentLevel.levelId == WalkLevel.LevelId.ABOVE_ROAD) {
          Log.put("animal.name", spineActor.name)
          throw IllegalStateException("down from above_road")
        }
        addScript(TransitionActivity(direction))
        return
      }
    }
    // A horizontal direction queues a turn only when it differs from the one already faced; an
    // equal direction queues nothing.
    if (direction != this.direction) {
      add(TurnActivity(direction))
    }
  }

  override fun validateZ() {
    // Rejects a resolved target z above 2000, logging the target, the z, the actor name and, when
    // available, the creation trace before throwing.
    val z = target.computeWorldZ(this)
    if (z > 2000) {
      Log.put("target", target.toString())
      Log.put("resolvedZ", z)
      Log.put("actor.name", actor.name)
      val stackTrace = creationTrace()
      if (stackTrace != null) {
        Log.put("construction stack", stackTrace.formatStackTrace())
      }
      throw IllegalStateException("Unexpectedly large z")
    }
  }

  /**
   * Resuming skips walking and goes straight to choosing the next segment.
   */
  override fun onResume() {
    planNextStep()
  }

  override fun detach() {
    // A sprite that was never added has no parent, so nothing is removed.
    sprite.parent?.removeChild(sprite)
  }

  override fun update() {
    if (!actor.isActivityFinished) {
      actor.show()
    }
    if (!actor.isVisible) {
      actor.isVisible = true
    }

    // The first flag bit or a pause places the actor at the target without walking
    if ((flags and 1) != 0 || paused ) {
      target.applyToActor(actor)
      planNextStep()
      return
    }

    // An unpositioned target only needs the right facing: a mismatch queues stand and turn and
    // ends this update, and a match plans the next segment at once.
    if (!target.isPositioned) {
      if (actor.direction != target.direction) {
        add(animal.resolvePose(AnimalPose.STAND))
        add(TurnActivity(target.direction))
        return
      }
      planNextStep()
      return
    }

    // An unknown target level never triggers a crossing; only a known level different from the
    // animal's does.
    var levelChanged = (target.levelId != LevelInfo.LevelId.unknown() && target.levelId != animal.currentLevelId)
    if (levelChanged) {
      add(animal.resolvePose(AnimalPose.STAND))
      var direction = animal.direction
      // Leave through the nearer viewport edge
      if (abs(animal.worldX - animal.getOffViewportWorldX(DirectionMath.opposite(direction))) + 100 < abs(animal.worldX - animal.getOffViewportWorldX(direction))) {
        direction = DirectionMath.opposite(direction)
        add(TurnActivity(direction))
      }
      add(SetModeCommand(motion))
      add(MoveTo(Vector2(animal.getOffViewportWorldX(direction), animal.worldZ)))
      // The animal is hidden once it has walked off, then waits the level's transition time unless
      // that time is zero.
      addCallbackLater { animal.isVisible = false }
      val delay = animal.transitionTimeTo(target.levelId)
      if (delay != 0L) {
        addDelay(delay)
      }
      addCallbackLater {
        if (animal.currentLevelId != target.levelId && animal.name == "cat") {
          throw IllegalStateException("Unexpected cat level change")
        }
        // It reappears at the same edge it walked off, now facing opposite(direction), so it walks
        // back into view.
        animal.currentLevelId = target.levelId
        animal.direction = DirectionMath.opposite(direction)
        animal.worldX = animal.getOffViewportWorldX(DirectionMath.opposite(animal.direction))
      }
    }

    scriptQueue.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    // The pair holds the x to walk to and the direction that is passed to MoveTo.setStartLevel.
    val xAndDirection = target.computeTarget(this)
    val targetDirection = xAndDirection.second
    val targetX = xAndDirection.first
    val targetZ = target.computeWorldZ(this)

    add(animal.resolvePose(AnimalPose.STAND))
    add(SetModeCommand(motion))

    val moveTo = MoveTo(Vector2(targetX, targetZ))
    moveTo.adjustDirection = target.adjustDirection
    moveTo.renderPhase = target.renderPhase
    moveTo.isBlocking = target.blocking
    moveTo.fixedLevel = target.fixedLevel
    moveTo.setStartLevel(targetDirection)
    // Within the target's distance the animal is already there and does not walk.
    if (levelChanged || target.distance <= 0f || hypot(animal.worldX - targetX, animal.worldZ - targetZ) > target.distance) {
      add(moveTo)
    }
    add(DelayTask(0))

    if (attachSprite) {
      actor.requireParent().addChild(sprite)
      // The sprite sits one z unit beyond the destination.
      sprite.setWorldPositionXZ(Vector2(targetX, targetZ + 1))
    }
  }

  /**
   * Picks a random segment leaving the target in the current direction and continues along it.
   */
  private fun planNextStep() {
    val segments = target.segments
    val possibleSegments = ArrayList<Target.Segment>()
    segments.forEach {
      if (it.appliesToLevel(direction)) {
        possibleSegments.add(it)
      }
    }
    // A null pick leaves direction null, so no level switch follows.
    val segment = RandomUtil.pick(possibleSegments.toTypedArray())
    val direction = segment?.index
    // These are the same guards as in switchLevel, but they fire before anything is queued and
    // also log every outgoing segment.
    if (direction == 3 && animal.currentLevel.levelId == WalkLevel.LevelId.BACKYARD) {
      Log.put("animal.name", animal.name)
      Log.put("target.level", target.levelId.getStringId())
      Log.put("target", target.toString())
      Log.put("direction", DirectionMath.toName(this.direction))
      var outList = ""
      segments.forEach {
        outList += ", " + it.toString()
      }
      Log.put("outDirections", outList)
      throw IllegalStateException("up from backyard")
    }
    if (direction == 4 && animal.currentLevel.levelId == WalkLevel.LevelId.ABOVE_ROAD) {
      Log.put("animal.name", animal.name)
      Log.put("target.level", target.levelId.getStringId())
      Log.put("target", target.toString())
      Log.put("direction", DirectionMath.toName(this.direction))
      var outList = ""
      segments.forEach {
        outList += ", " + it.toString()
      }
      Log.put("outDirections", outList)
      throw IllegalStateException("down from above_road")
    }
    // A target that is not a LevelActorBase has no script, so the switch and finish happen
    // immediately.
    if (target !is LevelActorBase) {
      if (direction != null)  {
        switchLevel(direction)
      }
      finishActivity()
      return
    }
    else {
      // A disabled scripted target is skipped, and the activity finishes only when a segment was
      // chosen.
      if (!target.isEnabled()) {
        if (direction != null) {
          switchLevel(direction)
          finishActivity()
        }
        return
      }
      // A known target level must equal the animal's current level, or the activity throws with
      // both ids and the target class.
      if (target.levelId != LevelInfo.LevelId.unknown()) {
        val animalActor = actor as? Animal
        if (animalActor != null && target.levelId != animalActor.currentLevel.levelId) {
          throw IllegalStateException("target.levelId=" + target.levelId + " mismatch to s.level.id=" + animalActor.currentLevel.levelId + ", target=" + target::class)
        }
      }
      val targetActivity: ActorScript =  target.createScriptFor(animal)
      val targetScript = targetActivity as? ScriptSpineActor
      if (targetScript != null) {
        // The target's script takes on this activity's flags.
        targetScript.flags = flags
      }
      // Switching level and finishing wait until the target's own script ends.
      targetActivity.setOnFinish {
        if (direction != null) {
          switchLevel(direction)
        }
        finishActivity()
      }
      addScript(targetActivity)
    }
  }

}
