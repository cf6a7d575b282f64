/*
 * Runs the cat beside grandpa's fishing. It listens on the event bus for interaction responses and
 * fishing events from attach until dispose or standing up. Each think ends the script standing
 * once the "fishing" flag is gone. While "fishing_sleep" is set and enough time has passed since
 * the last steal, it either asks a partner to interact or steals a fish, half the time each.
 * Otherwise it sits for another second. Events count only after the idle step's callback has set
 * fishingStarted, and never while a steal holds the bucket.
 */
package village.cat

import animation.transition.EndAction
import animation.transition.IdleTask
import app.animal.AnimalPose
import app.script.ScriptSpineActor
import event.EventBus
import rs.core.log
import app.milking.FishingSleepScript
import time.Clock
import util.DirectionMath
import kotlin.random.Random

class FishingBehavior : CatActorBase(), EventBus.EventListener<EventBus.ActorEvent> {
    private var fishingStarted = false
    private var carryingBucket = false
    private var responseCode = 0
    private var responseTask: ScriptSpineActor? = null

    private fun standUp() {
        // Stops listening before ending, so bus events no longer reach this script.
        this.eventBus.removeListener(this)
        playPose(AnimalPose.STAND)
        add(EndAction())
    }

    override fun onThinkStart() {
        if (!this.eventBus.hasFlag("fishing")) {
            standUp()
            return
        }

        // lastTreeTime is restamped when a steal takes the bucket. Another sleep action therefore
        // waits until the clock is more than 60000 past that stamp.
        if (
            this.eventBus.hasFlag("fishing_sleep") &&
            Clock.now() - this.cat.lastTreeTime > 60000
        ) {
            if (Random.Default.nextFloat() < 0.5f) {
                requestInteraction()
                return
            }
            stealFish()
            return
        }
        addPlayAnimation("sit/default")
        addDelay(1000)
    }

    override fun onAppear() {
        cat.currentPose = AnimalPose.STAND
    }

    override fun onDispose() {
        eventBus.removeListener(this)
    }

    private fun stealFish() {
        // The callbacks bracket the three animations. The bucket counts as carried from the
        // steal's start until after eat_fish, when the callback flips direction and clears the
        // flag.
        addCallbackLater {
            markBucketCarried()
        }
        addPlayAnimationBlendless("grandpa/fisher/to_bucket")
        addPlayAnimationBlendless("grandpa/fisher/fishing_steal")
        addPlayAnimationBlendless("grandpa/fisher/eat_fish")

        addCallbackLater {
            onBucketReturned()
        }

        // After eating, the cat wanders without adding Human scripts, then turns in place and
        // sits.
        val wanderBehavior = CatWanderBehavior().also { it.setInteractionEnabled (false) }
        addScript(wanderBehavior)
        playPose(AnimalPose.STAND)
        val turn = TurnActivity(direction)
        turn.setInPlace(true)
        add(turn)
        playPose(AnimalPose.SIT)
    }

    private fun markBucketCarried() {
        carryingBucket = true
        cat.lastTreeTime = Clock.now()
    }

    private fun onBucketReturned() {
        direction = DirectionMath.opposite(direction)
        cat.currentPose = AnimalPose.STAND
        carryingBucket = false
    }

    override fun onAttach() {
        eventBus.addListener("interaction_response", this)
        eventBus.addListener("fishing", this)
        eventBus.addListener("fishing_success", this)
    }

    override fun onIdle() {
        playPose(AnimalPose.SIT)
        addCallbackLater {
            onFishingStarted()
        }
    }

    private fun onFishingStarted() {
        fishingStarted = true
    }

    fun onInteractionEvent(event: EventBus.ActorEvent) {
        // Ignores events before onIdle's callback has run and during a steal.
        if (!fishingStarted || carryingBucket) {
            return
        }

        when (event.name) {
            "interaction_response" -> {
                // requestInteraction reads these right after posting. Only a response delivered
                // while post runs is counted.
                responseCode = event.value
                responseTask = event.sender as? ScriptSpineActor
            }
            "fishing_success" -> {
                log("cat, event: " + event.name)
                val task = IdleTask("grandpa/fisher/fishing_success")
                scriptControllerInstance.replace(task)
            }
        }
    }

    private fun requestInteraction(): Boolean {
        // Resets the code so a 1 from an earlier exchange is not reused.
        responseCode = 0
        eventBus.post(
            EventBus.ActorEvent(
                "interaction_request",
                this,
                flags
            )
        )
        if (responseCode == 1) {
            // A response code of 1 needs a ScriptSpineActor sender; otherwise checkNotNull throws.
            val task: ScriptSpineActor = checkNotNull(responseTask)
            addPlayAnimationBlendless("grandpa/fisher/to_bucket")
            addCallbackLater {
                runInteractionTask(task)
            }
            return true
        }
        return false
    }

    private fun runInteractionTask(task: ScriptSpineActor) {
        FishingSleepScript(this, task).start()
    }

    override fun onEvent(eventData: EventBus.ActorEvent) {
        onInteractionEvent(eventData)
    }

    companion object {

    }
}
