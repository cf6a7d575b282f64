/*
 * Plays a fixed walk for grandpa around the house. The init block turns off scriptQueue inertia
 * and keeps his position. onInit sets his speed, spawns him at node 34 and turns him to 1.
 * onThinkStart queues two legs, the first with ActorMove 45 and the second with 11. Each leg waits
 * on a looping track, then plays turn clips whose middle clip loops for two cycles. endPlanning
 * closes the queue.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.WaitCycleTask
import animation.transition.WaitTracksCommand
import spine.actor.SpineActor
import village.action.ActorUtil

class GrandpaWalkAroundHouse : GrandpaActivity("grandpa_walk_around_house") {
    init {
        scriptQueue.setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
        setKeepPosition(true)
    }

    override fun onInit() {
        // Works out to 36 / 360 * 100 = 10.
        setSpeed(36f / 360f * 100f)
        spawn(34)
        add(ActorUtil.TurnAction(1))
    }

    override fun onStart() {
        super.onStart()
        preparePig()
    }

    override fun onThinkStart() {
        add(ActorMove(45, ActorMove.MoveMode.MOVE))
        WaitTracksCommand().also {
            it.setWaitLoop(true)
            add(it)
        }

        add(ActorUtil.PlayAnimation("walk/0_to_from_45", "all"))
        // The third argument true, together with WaitCycleTask(2), holds this clip for two cycles
        // before the turn back.
        add(ActorUtil.PlayAnimation("walk/from_45_to_from_90", "all", true))
        add(WaitCycleTask(2))
        add(ActorUtil.PlayAnimation("walk/from_90_to_from_45", "all"))
        add(ActorUtil.PlayAnimation("walk/from_45_to_0", "all"))

        add(ActorMove(11, ActorMove.MoveMode.MOVE))
        WaitTracksCommand().also {
            it.setWaitLoop(true)
            add(it)
        }

        add(ActorUtil.PlayAnimation("walk/0_to_45", "all"))
        add(ActorUtil.PlayAnimation("walk/45_to_90", "all", true))
        add(WaitCycleTask(2))
        add(ActorUtil.PlayAnimation("walk/90_to_45", "all"))
        add(ActorUtil.PlayAnimation("walk/45_to_0", "all"))
        endPlanning()
    }

    companion object
}
