package app.milking

import app.grandma.GrandmaBenchScript
import app.grandpa.GrandpaBench
import animation.transition.BarrierTransition
import animation.transition.FinishTransition
import script.ActorScript
import app.script.ScriptSpineActor

class BenchSleepFinishScript(
  a: ScriptSpineActor, b: ScriptSpineActor,
  startNow: DualActorScript.StartMode
) : DualActorScript(a, b, startNow) {
  override fun onStop() {
    // B was raised above A in thinkingB; NaN clears that depth override when the pairing stops.
    scriptB.navigation.setPseudoZ(Float.NaN)
  }

  override fun thinkingA(state: ScriptSpineActor) {
    require(state is GrandpaBench)

    // Plays the four sleep reactions, each followed by a barrier so they run one
    // after another.
    for (i in 0..3) {
      state.add(state.PlayAnimAction(GrandpaBench.sleepAnims()[i]))
      state.add(BarrierTransition())
    }

    state.add(state.PlayAnimAction("bench/bench_sleep_finish"))
    state.add(BarrierTransition())
    state.add(FinishTransition())
  }

  override fun thinkingB(state: ScriptSpineActor) {
    // Deferred so B's depth is set from A's worldZ after this step, keeping B drawn one unit in
    // front.
    fun raiseAboveOther(it: ActorScript) {
      state.navigation.setPseudoZ(scriptA.actor.worldZ + 1f)
    }

    state.addCallbackLater(::raiseAboveOther)

    require(state is GrandmaBenchScript)

    for (i in 0..3) {
      state.add(state.Anim(GrandmaBenchScript.sleepReactions()[i]))
      state.add(BarrierTransition())
    }

    // B has no closing animation of its own; the extra barrier holds it until the barriers before
    // it are passed.
    state.add(BarrierTransition())
    state.add(FinishTransition())
  }
}
