/*
 * Scripts the end of a bench nap for two actors: side A, a GrandpaBench, plays four sleep
 * reactions and then the finish animation, and side B, a GrandmaBenchScript, plays its own four
 * reactions, with a barrier after each step so nothing overlaps, before both finish. While it
 * runs, B's depth is held one above A's world Z, and stopping the pairing clears B's depth.
 */
package app.milking

import app.grandma.GrandmaBenchScript
import app.grandpa.GrandpaBench
import animation.transition.BarrierTransition
import animation.transition.FinishTransition
import script.ActorScript
import app.script.ScriptSpineActor

class BenchSleepFinishScript(
  a: ScriptSpineActor, b: ScriptSpineActor,
  startMode: DualActorScript.StartMode
) : DualActorScript(a, b, startMode) {
  override fun onStop() {
    scriptB.navigation.setPseudoZ(Float.NaN)
  }

  override fun thinkingA(script: ScriptSpineActor) {
    require(script is GrandpaBench)

    // Plays the four sleep reactions, each followed by a barrier so they run one
    // after another.
    for (i in 0..3) {
      // Indices 0 through 3 are read, so sleepAnims() must hold at least four entries.
      script.add(script.PlayAnimAction(GrandpaBench.sleepAnims()[i]))
      script.add(BarrierTransition())
    }

    script.add(script.PlayAnimAction("bench/bench_sleep_finish"))
    script.add(BarrierTransition())
    script.add(FinishTransition())
  }

  override fun thinkingB(script: ScriptSpineActor) {
    fun raiseAboveOther(it: ActorScript) {
      script.navigation.setPseudoZ(scriptA.actor.worldZ + 1f)
    }

    script.addCallbackLater(::raiseAboveOther)

    require(script is GrandmaBenchScript)

    for (i in 0..3) {
      script.add(script.Anim(GrandmaBenchScript.sleepReactions()[i]))
      script.add(BarrierTransition())
    }

    script.add(BarrierTransition())
    script.add(FinishTransition())
  }
}
