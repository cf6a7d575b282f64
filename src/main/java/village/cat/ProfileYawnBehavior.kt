/*
 * Keeps the cat yawning in profile beside grandma on the bench for up to 60 seconds. Each think
 * posts an interaction request; if a partner answers with code 1, it starts PetCatScript with that
 * partner. Otherwise it yawns and waits a random few seconds. It can also attach the cat's
 * skeleton to grandma's "cat" slot and hide the cat's own actor, and detaching shows the actor
 * again.
 */
package village.cat

import animation.transition.DelayTask
import app.script.ScriptSpineActor
import event.EventBus
import geom.Vector2
import app.grandma.Grandma
import app.milking.PetCatScript
import time.Clock

class ProfileYawnBehavior : CatActorBase(), EventBus.EventListener<EventBus.ActorEvent> {
    private var responseCode = 0
    private var responseTask: ScriptSpineActor? = null

    private fun scheduleYawn() {
        // nextLong's upper bound is exclusive, so the wait is 2 to 9 seconds, that is 2000 to 9000
        // ms.
        add(DelayTask(randomSource.nextLong(2, 10) * 1000))
    }

    private val grandma: Grandma
        get() = arena.grandma

    override fun onThinkStart() {
        // After 60 seconds the script stops if it is still running, and nothing more is queued.
        if (getElapsedSeconds() >= 60) {
            if (isRunning) {
                stop()
            }
            return
        }

        if (!requestInteraction()) {
            addPlayAnimation("idle/yawns_in_profile")
            this.scheduleYawn()
            return
        }
    }

    override fun onAppear() {
        this.cat.lastGrandmaBenchTime = Clock.now()
    }

    override fun onDispose() {
        this.eventBus.removeListener("interaction_response", this)
    }

    private fun requestInteraction(): Boolean {
        responseCode = 0
        eventBus.post(
            EventBus.ActorEvent(
                "interaction_request",
                this,
                flags
            )
        )
        if (responseCode == 1) {
            val task: ScriptSpineActor = checkNotNull(responseTask)
            PetCatScript(this, task).start()
        }
        // The result comes from aiFunc being set, not from responseCode, so a yawn follows only
        // when aiFunc is null.
        return this.aiFunc != null
    }

    fun attachToSlot() {
        // With an actor screenScale of 0.5 and grandma's at 1, scale is 0.5 and the offset is
        // (72.5, 59).
        val scale = actor.screenScale / grandma.screenScale
        val offset = Vector2((slotOffset.data[0] + 10f) * scale, (slotOffset.data[1] + 28f) * scale)
        grandma.spine.attachSkeletonToSlot(
            "cat",
            "cat",
            0f,
            -scale,
            0f,
            0f,
            0f,
            offset.data[0],
            offset.data[1],
            0f,
            true,
            actor.spine
        )
        // Hides the standalone actor while its skeleton is drawn in grandma's slot; isCatHidden
        // reads this flag.
        actor.isVisible = false
    }

    fun detachFromSlot() {
        grandma.spine.removeSkeletonFromSlot("cat")
        actor.isVisible = true
    }

    val isCatHidden: Boolean
        get() = !actor.isVisible

    override fun onAttach() {
        eventBus.addListener("interaction_response", this)
    }

    fun onInteractionEvent(event: EventBus.ActorEvent) {
        if (event.name == "interaction_response") {
            responseCode = event.value
            responseTask = event.sender as? ScriptSpineActor
        }
    }

    override fun onEvent(eventData: EventBus.ActorEvent) {
        onInteractionEvent(eventData)
    }

    /**
     * Detaching stops the script if it is running.
     */
    override fun detach() {
        if (isRunning) {
            stop()
        }
    }

    companion object {
        private val slotOffset = Vector2(135f, 90f)

        fun slotOffset(): Vector2 = slotOffset
        val altSlotOffset: Vector2 = Vector2(270f, 0f)
    }
}
