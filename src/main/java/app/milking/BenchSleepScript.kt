/*
 * Runs a bench nap as a two-turn state machine over the thinking callbacks. B's first turn queues
 * the start animation and a run of idle loops, and its next turn queues the finish animation. A
 * keeps idling until B's finish has been queued, then finishes too. A is kept one depth above B,
 * and stopping clears that depth.
 */
package app.milking

import app.grandma.GrandmaBenchScript
import app.grandpa.GrandpaBench
import animation.transition.FinishTransition
import kotlin.random.Random
import script.ActorScript
import app.script.ScriptSpineActor

class BenchSleepScript(
  a: ScriptSpineActor,
  b: ScriptSpineActor,
  startMode: DualActorScript.StartMode
) : DualActorScript(a, b, startMode) {
  private var sleepStarted = false
  private var sleepFinished = false

  override fun onStop() {
    scriptA.navigation.setPseudoZ(Float.NaN)
  }

  override fun thinkingA(script: ScriptSpineActor) {
    require(script is GrandpaBench)

    fun raiseAboveOther(it: ActorScript) {
      script.navigation.setPseudoZ(scriptB.actor.worldZ + 1f)
    }

    script.addCallbackLater(::raiseAboveOther)

    if (sleepFinished) {
      script.add(FinishTransition())
      return
    }

    script.add(script.IdleScript())
  }

  override fun thinkingB(script: ScriptSpineActor) {
    require(script is GrandmaBenchScript)

    if (sleepStarted) {
      script.add(script.Anim("bench/sleep_finish"))
      script.add(FinishTransition())

      sleepFinished = true

      return
    }

    script.add(script.Anim("bench/sleep_start"))

    // nextInt(5, 7) yields 5 or 6 and the range is inclusive, so 6 or 7 idle loops are queued.
    for (i in 0..Random.nextInt(5, 7)) {
      script.add(script.Anim("bench/sleep_idle"))
    }

    sleepStarted = true
  }
}
