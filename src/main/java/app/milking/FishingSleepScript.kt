/*
 * Plays the scene where the cat is caught at the sleeping grandpa, with both actors started
 * together. The cat side plays the busted animation and resets its pose through a callback. It
 * then runs 200 units toward negative X, walks back to its tree spot and sits. The grandpa side
 * cancels its current task and plays a sleep-end and a busted animation, choosing winter variants
 * when the season id is "winter". A callback then posts a fishing_sleep event and randomizes
 * grandpa's head.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.FinishTransition
import animation.transition.MoveTo
import animation.transition.SetModeCommand
import app.animal.AnimalPose
import app.grandpa.GrandpaActivity
import app.script.ScriptSpineActor
import geom.Vector2
import util.DirectionMath
import event.EventBus
import script.ActorScript
import village.action.VillageHumanActor
import village.cat.Cat
import village.cat.CatActorBase
import village.cat.ChangePoseBehavior
import village.cat.FishingBehavior
import village.cat.TargetCatTree

/** Cat + grandpa: "fishing sleep" — the cat is caught at the sleeping fisher, runs off and walks back to sit. Dual-actor scripted. */
class FishingSleepScript(a: ScriptSpineActor, b: ScriptSpineActor) :
    DualActorScript(a, b, DualActorScript.StartMode.BOTH) {
    override fun thinkingA(s: ScriptSpineActor) {
        require(s is FishingBehavior)
        // The actor must be a Cat and the script must also be a CatActorBase, or the casts here
        // and below throw ClassCastException.
        val cat = s.actor as Cat
        s.add(BarrierTransition())
        s.addPlayAnimationBlendless("grandpa/fisher/fishing_busted")
        s.addCallbackLater { resumeStanding(s, cat, it) }
        s.add(SetModeCommand("run"))
        // The dodge target is fixed from the position at queue time: worldX 500 gives a target X
        // of 300 at the same Z.
        val dodgeMoveTo = MoveTo(Vector2(s.actor.worldX - 200f, s.actor.worldZ))
        // A run away, then the cat walks back to its tree spot with an exact arrival before
        // sitting.
        s.add(dodgeMoveTo)
        s.add(SetModeCommand("walk"))
        // The return spot is also resolved now, when the commands are queued, not when the cat
        // arrives.
        val returnMoveTo = MoveTo(TargetCatTree(s as CatActorBase).resolve(s))
        returnMoveTo.setExact(true)
        s.add(returnMoveTo)
        s.add(ChangePoseBehavior(AnimalPose.SIT))
        s.add(FinishTransition())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        check(s is GrandpaActivity)
        val isWinter = s.landscape.getContext().state.season.getId() == "winter"
        s.add(BarrierTransition())
        // The current task is cancelled before this script's animations are queued.
        s.scriptControllerInstance.cancelCurrent()
        s.addPlayAnimation(if (isWinter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        s.addPlayAnimation(if (isWinter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")
        s.addCallbackLater { startFishingSleep(s, it) }
        s.scriptControllerInstance.runTask(FinishTransition())
    }

    companion object {
        private fun resumeStanding(script: ScriptSpineActor, cat: Cat, it: ActorScript) {
            script.direction = DirectionMath.normalize(script.direction)
            cat.currentPose = AnimalPose.STAND
        }
        private fun startFishingSleep(script: ScriptSpineActor, it: ActorScript) {
            script.eventBus.post(EventBus.ActorEvent("fishing_sleep", script))
            (script as GrandpaActivity).human.setHeadVariation(VillageHumanActor.HeadMode.RANDOM)
        }
    }
}
