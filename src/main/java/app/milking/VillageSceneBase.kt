package app.milking

import app.nav.MovePath
import app.script.ScriptSpineActor
import app.script.VillageArena
import app.script.VillageLandscape
import app.walk.VillageMap
import spine.actor.SpineActor

abstract class VillageSceneBase(
  actorA: SpineActor,
  actorB: SpineActor,
) : DualActorScript(actorA, actorB) {
  private val landscape = actorA.landscape as VillageLandscape

  val scene: VillageArena
    get() = landscape.arena

  /**
   * Both actors' thinking callbacks increment this, so one turn spans two steps; onStep fires on
   * even steps, once per turn, before either actor queues that turn's actions.
   */
  protected var step = -1
    set(k) {
      field = k
      // run once per turn (2 steps)
      if ((k % 2) == 0) {
        onStep()
      }
    }

  protected val turn: Int
    get() = step / 2

  val villageMap: VillageMap
    get() = scene.walkLevels

  val navGraph: MovePath
    get() = scene.nav

  protected open fun onStep() {
    doStep()
  }

  /**
   * The turn's step, and each side's, under the names the stork's scene gives them (doStep,
   * groupA, groupB).
   */
  protected open fun doStep() {
  }

  override fun onStepA(script: ScriptSpineActor) {
    groupA(script)
  }

  override fun onStepB(script: ScriptSpineActor) {
    groupB(script)
  }

  protected open fun groupA(script: ScriptSpineActor) {
  }

  protected open fun groupB(script: ScriptSpineActor) {
  }

  /**
   * The two sides' scripts in the scenes of grandpa (A) and grandma (B).
   */
  protected fun grandpaScript(): ScriptSpineActor = scriptA

  protected fun grandmaScript(): ScriptSpineActor = scriptB

  /**
   * Side A's script, as the stork's scene names it (the father stork's).
   */
  protected val father: ScriptSpineActor
    get() = scriptA
}
