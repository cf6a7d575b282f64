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
  startNow: DualActorScript.StartMode
) : DualActorScript(a, b, startNow) {
  /**
   * thinkingB sets sleepStarted on its first pass and sleepFinished on its second; thinkingA
   * finishes only once sleepFinished is set.
   */
  private var sleepStarted = false
  private var sleepFinished = false

  /**
   * Clears the depth override that thinkingA puts on A above B.
   */
  override fun onStop() {
    scriptA.navigation.setPseudoZ(Float.NaN)
  }

  override fun thinkingA(state: ScriptSpineActor) {
    require(state is GrandpaBench)

    fun raiseAboveOther(it: ActorScript) {
      state.navigation.setPseudoZ(scriptB.actor.worldZ + 1f)
    }

    state.addCallbackLater(::raiseAboveOther)

    if (sleepFinished) {
      state.add(FinishTransition())
      return
    }

    state.add(state.IdleScript())
  }

  override fun thinkingB(state: ScriptSpineActor) {
    require(state is GrandmaBenchScript)

    if (sleepStarted) {
      state.add(state.Anim("bench/sleep_finish"))
      state.add(FinishTransition())

      sleepFinished = true

      return
    }

    state.add(state.Anim("bench/sleep_start"))

    // nextInt(5, 7) gives 5 or 6 and the range is inclusive, so 6 or 7 idle loops are queued.
    for (i in 0..Random.nextInt(5, 7)) {
      state.add(state.Anim("bench/sleep_idle"))
    }

    sleepStarted = true
  }
}
