package app.dog

import animation.transition.DelayTask
import animation.transition.EndAction
import event.EventBus
import app.milking.PettingBehavior
import app.script.CharacterId
import app.script.ScriptSpineActor
import time.Clock

class HumanInteractionScript(val human: CharacterId) : ScriptDog(), EventBus.EventListener<EventBus.ActorEvent>
{

    // set from the interaction response; 1 means the interaction was accepted
    private var interactionResult = 0
    private var interactionTarget: ScriptSpineActor? = null


    private fun requestWalkDelay() {
        // Waits a random 10 to 19 seconds; nextLong excludes the upper bound.
        add(DelayTask(randomSource.nextLong(10, 20) * 1000L))
    }

    private fun tryInteraction(): Boolean {
        // Reset before the request, so a missing response leaves the result at 0 and petting is
        // not added.
        interactionResult = 0
        var e = EventBus.ActorEvent("interaction_request", this, flags)
        // A listener is expected to answer synchronously through onInteractionResponseEvent,
        // setting interactionResult and interactionTarget before the check below.
        eventBus.post(e)
        if (interactionResult == 1) {
            // checkNotNull throws if a response accepted the interaction without supplying a
            // target.
            PettingBehavior(this, checkNotNull(interactionTarget), human).start()
        }
        // The return value reflects whether a pair scene now thinks for the script.
        return aiFunc != null
    }
    fun onInteractionResponseEvent(event: EventBus.ActorEvent) {
        if (event.name == "interaction_response") {
            interactionResult = event.value
            interactionTarget = event.sender as? ScriptSpineActor
        }
    }

    override fun onAppear() {
        requestWalkDelay()
    }

    override fun onThinkStart() {
        val playTime = elapsedSeconds
        // elapsedSeconds is compared in seconds, so the dog leaves after 30 seconds of play.
        if (playTime >= 30) {
            // after some time dog stands and exits
            addPlayAnimation("pose_change/lie_to_sit")
            addPlayAnimation("pose_change/sit_to_stand")
            add(EndAction())
            return
        }
        // a chance to interact with the human
        val interacting = tryInteraction()
        if (interacting) {
            return
        }
        requestWalkDelay()
    }

    override fun detach() {
        // remember when the dog left, so it waits a while before the next visit
        dog.lastBenchVisitTime = Clock.now()
    }

    override fun onAttach() {
        // The listener is registered on attach and removed in onRemove, so responses are only
        // received while attached.
        eventBus.addListener("interaction_response", this)
    }

    override fun onEvent(e: EventBus.ActorEvent) {
        onInteractionResponseEvent(e)
    }

    override fun onDispose() {
        eventBus.removeListener("interaction_response", this)
    }

    override fun onActivate() {
        addPlayAnimation("pose_change/stand_to_sit")
        addPlayAnimation("pose_change/sit_to_lie")
        // Adds a random 0 to 4 second pause after lying down; nextInt excludes 5.
        addDelay(randomSource.nextInt(0, 5) * 1000L)
    }

    companion object
}
