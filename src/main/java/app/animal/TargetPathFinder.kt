/*
 * Picks a random intermediate stop on the straight line from the actor toward a target, so that a
 * long walk can be broken up. A stationary actor, a target under 250 away in x, or a roll beyond
 * the target yields null. The stop is returned as a blocking Target that adjusts direction.
 */
package app.animal

import app.script.ScriptSpineActor
import app.script.Target
import log.Log
import util.DebugFlags
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign
import kotlin.random.Random

class TargetPathFinder(private val script: ScriptSpineActor) {

  /**
   * Current speed of actor script. We use it to compute a stop point on the walking path.
   */
  private var speed = 0.1f


  val actor
    get() = script.actor


  fun computeStopPoint(target: Target): Target? {
    if (speed == 0f) {
      // actor does not move.
      return null
    }
    val actorWorldX = actor.worldX
    val actorWorldZ = actor.worldZ
    val actorScript = actor.script as ScriptSpineActor
    val targetWorldX = target.computeWorldX(actorScript.nav, actor.direction)
    val targetWorldZ = target.computeWorldZ(actorScript)
    val dx = targetWorldX - actorWorldX
    val absDx = abs(dx)
    if (absDx < 250) {
      return null
    }
    // Example: speed 0.5 gives 400, so where falls in 50..400; speeds of 0.01 or less use 1000
    // instead.
    val speedMax = if (speed > 0.01) 200f / speed else 1000f

    val minRunout = 50f
    val travelDx = max(0f, speedMax - minRunout)
    var where = minRunout + Random.nextFloat() * travelDx
    if (where > absDx) {
      return null
    }

    val stopX = actorWorldX + where * sign(dx)
    var stopZ = actorWorldZ
    if (actorWorldZ != targetWorldZ) {
      // z is interpolated linearly along the line; from (0,0) toward (1000,100), a stop at x 400
      // gets z 40.
      stopZ = actorWorldZ + (stopX - actorWorldX) * (targetWorldZ - actorWorldZ) / dx
    }
    // Above 2000, the z is logged; debug builds throw, and other builds fall back to the actor's
    // current z.
    if (stopZ > 2000) {
      Log.put("stopZ", stopZ)
      Log.put("x", actorWorldX)
      Log.put("z", actorWorldZ)
      Log.put("targetX", targetWorldX)
      Log.put("targetZ", targetWorldZ)
      Log.put("actor.name", actor.name)
      Log.warn("Unexpectedly large stopZ")
      if (DebugFlags.isDebug) {
        throw IllegalStateException("Unexpectedly large stopZ")
      }
      stopZ = actorWorldZ
    }
    return Target(stopX, stopZ)
      .also {
      it.adjustDirection = true
      it.blocking = true
    }
  }


}
