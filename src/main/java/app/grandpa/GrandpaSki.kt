/*
 * Drives grandpa skiing across the landscape in winter along a fixed route of nav nodes. onStart
 * builds the route, hooks trackSpeed in as the actor's speed source and places him at one screen
 * edge with a route move toward the far end. Ski clips are queued in sequences whose last entry,
 * on completion, picks and queues the next sequence, so clips chain for as long as the activity
 * runs. The shared bewareRoad flag, set and cleared by bus events, slows the walk clip and changes
 * the body tilt.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import action.StartAction
import event.EventBus
import geom.Vector2
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import util.DebugFlags
import util.DirectionMath

class GrandpaSki : GrandpaActivity("grandpa_ski"), EventBus.EventListener<EventBus.ActorEvent> {

    /**
     * Set by the "beware_road" event and cleared only when an actor named "tractor" sends
     * "disappear"; while true, walk speed halves and tilt follows height only.
     */
    private var bewareRoad = false
    /**
     * Only the value "run_through" is checked: it drops the base animation, always starts from the
     * left and uses push clips only.
     */
    var mode: String? = null
    /**
     * Null until onStart builds it; route() throws if it is used earlier.
     */
    private var skiRoute: NodeRoute? = null

    private fun route(): NodeRoute = checkNotNull(skiRoute)

    /**
     * localX is a screen x: more than half the screen width counts as the right edge.
     */
    private fun positionSki(localX: Float) {
        val screenPos = Vector2(localX, 0f)
        val toRight = localX > landscapeView.getScreenWidth() * 0.5f

        // Each pass re-reads the world position left by the previous pass's screenX, so the five
        // passes let the route Z and the screen X settle against each other.
        repeat(5) {
            val worldPos = Vector2(actor.worldX, actor.worldZ)
            val onRoute = route().project(worldPos)
            actor.worldZ = onRoute.data[1]
            actor.screenX = actorContainer.globalToLocal(screenPos).data[0]
        }

        // Starting at the right edge he steps 45 units further out and heads to the route's end
        // node; from the left he heads to its start node, with the offset mirrored.
        if (toRight) {
            actor.worldX += 45f
            setDirection(1)
            add(RouteToNodeSki(route().endNode(), Vector2(-50f, 0f)))
        } else {
            actor.worldX -= 45f
            setDirection(2)
            add(RouteToNodeSki(route().startNode(), Vector2(50f, 0f)))
        }
        applyAnimationSpeed()
    }

    private var currentAnimation = "ski/push2"

    /**
     * X velocity is sign(direction) × 0.4 × the clip's base speed, e.g. "ski/push2" gives ±4.8; Z
     * velocity is always zeroed.
     */
    private fun applyAnimationSpeed() {
        val sign = DirectionMath.sign(direction)
        val speedFactor = sign * 0.8f * 0.5f

        scriptQueue.velocity.data[2] = 0f
        val baseSpeed = when (currentAnimation) {
            "ski/push2" -> 12f
            "ski/walk2" -> 8f
            "ski/walk" -> 5f
            else -> 0f
        }
        scriptQueue.velocity.data[0] = speedFactor * baseSpeed
    }

    /**
     * Only "ski/walk" gets its own tilt; with no clip on track 0 the tilt is 0.
     */
    override fun computeTilt(): Float {
        val current = spineObject.state.getCurrent(0) ?: return 0f
        val name = current.animationName
        val trackTime = current.trackTime
        if (name != "ski/walk") return super.computeTilt()

        val groundedPos = route().project(worldPosition)
        // Near the road only height counts: 25 units above the route gives -0.1 × 5 = -0.5.
        if (bewareRoad) {
            val dY = (worldPosition.data[1] - groundedPos.data[1] - 20f)
            return -0.1f * dY
        }

        // Frames 10–21 and 32–43 (at 30 fps) lean by -1 and +1, less the height term: 30 units
        // above the route in the first window gives -1 - 3 = -4.
        val verticalFactor = 0.1f * (worldPosition.data[1] - groundedPos.data[1])
        if (trackTime in 10 / 30f..21 / 30f) return -1f - verticalFactor
        if (trackTime in 32 / 30f..43 / 30f) return 1f - verticalFactor
        return -verticalFactor
    }

    private val walkAnimations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    class RouteToNodeSki(nodeIndex: Int, offset: Vector2) :
        DelayAction(nodeIndex, offset, true) {

        private val description = "routeToNodeSki($nodeIndex, $offset)"

        init {
            // A ski route never turns the skier: at its end he faces the way he set off.
            setAdjustDirection(false)
        }

        override fun describe(): String = description

        // Swaps in the ski move so the route is walked with MoveSkiAction, tied to the same stage.
        override fun createMove(dst: Int, type: ActorMove.MoveMode): ActorMove {
            return MoveSkiAction(dst, type).also { it.stage = owner() }
        }
    }

    override fun canStart(): Boolean = context.state.season.getId() == "winter"

    override fun onFinish() {
        eventBus.removeListener(this)
    }

    override fun onThinkStart() {
        // Rebuilds the route from the current one's nodes, so onStart must have run first.
        skiRoute = NodeRoute(nav, route().nodes)
        // A positive worldX sends him to the right edge, anything else to the left.
        if (actor.worldX > 0f) {
            positionSki(landscapeView.getScreenWidth())
        } else {
            positionSki(0f)
        }
        add(StartAction())
    }

    override fun onAppear() {
        super.onAppear()
        // chooseAnimation sets currentAnimation before the velocity is computed from it.
        chooseAnimation()
        applyAnimationSpeed()
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        if (isVerbose) log("===${actor.name}.onEvent(${event.name})")
        when (event.name) {
            "beware_road" -> {
                bewareRoad = true
                // Detaching the current entry's listener keeps its completion from queuing another
                // sequence on top of the four walk clips queued here.
                actor.tracks[0]?.removeListener()
                playAnimationSequence("ski/walk", 4)
            }
            "disappear" -> {
                // checkNotNull throws if a "disappear" event carries no sender.
                if (checkNotNull(event.sender).actor.name == "tractor") {
                    bewareRoad = false
                }
            }
        }
    }

    override fun onStart() {
        // The ski run is where grandpa appears: he is spawned before his ski clips start.
        if (!actor.isActive) actor.show()
        scriptQueue.inertiaMode = SpineActor.InertiaMode.INERTIA
        scriptQueue.setRate(0.5f)
        skiRoute = NodeRoute(nav,
            listOf(24, 47, 23, 5, 0, 1, 48, 21, 22)
        )
        // Speed now comes per clip and time from trackSpeed rather than a fixed value.
        actor.setSpeedConfig { name, progress -> trackSpeed(this, name, progress) }
        grandpa.setBaseAnim(if (mode == "run_through") null else "sport2")
        if (mode == "run_through") {
            positionSki(0f)
            add(EndAction())
        } else when (randomSource.nextInt(2)) {
            0 -> positionSki(0f)
            1 -> positionSki(landscapeView.getScreenWidth())
        }
        eventBus.addListener("beware_road", this)
        eventBus.addListener("disappear", this)
    }

    private fun playStepSound(eventType: Int, animationName: String, eventName: String) {
        // Step sounds play only for the "snd" event (event type 5, a named event); any animation
        // other than the three ski ones throws here.
        if (eventType == SpineTrackEntry.EVENT && eventName == "snd") {
            val soundName = when (animationName) {
                "ski/walk" -> "ski_short.ogg"
                "ski/walk2" -> "ski_long.ogg"
                "ski/push2" -> "ski_long.ogg"
                else -> throw IllegalStateException("Unexpected name")
            }
            soundHelper.loadSound(soundName, volume = 1f)
        }
    }

    private fun chooseAnimation() {
        if (mode == "run_through") {
            currentAnimation = "ski/push2"
            // nextInt(2) is 0 or 1; both give one clip, since a count of 0 makes a negative repeat
            // that adds nothing before the final entry.
            playAnimationSequence(currentAnimation, randomSource.nextInt(2))
            return
        }
        currentAnimation = walkAnimations[randomSource.nextInt(walkAnimations.size)]
        if (DebugFlags.enabled) {
            currentAnimation = "ski/walk2"
        }
        // The upper bound is exclusive, so a sequence has 2 to 4 clips.
        val count = randomSource.nextInt(2, 5)
        playAnimationSequence(currentAnimation, count)
    }

    class MoveSkiAction(dstMarkerIndex: Int, type: ActorMove.MoveMode) :
        ActorMove(dstMarkerIndex, type) {

        override fun describe(): String = "moveSki(dst=$destinationIndex, $mode)"

        override fun start() {
            // Deactivated before the base start runs; afterwards the actor is made visible and the
            // move's origin is pinned to where he stands.
            setActive(false)
            super.start()
            stage.actor.setVisible(true)
            setOrigin(Vector2(stage.actor.worldX, stage.actor.worldZ))
        }
    }

    private fun playAnimationSequence(animName: String, count: Int) {
        currentAnimation = animName

        // All but the last clip only play step sounds; count 3 gives two sound-only entries and
        // one final entry that also drives the chain.
        val loopCount = count - 1
        repeat(loopCount) { i ->
            val entry = checkNotNull(trackController.addAnimation(0, animName, false, i > 0))
            entry.setListener { state, eventType, trackEntry, eventName ->
                onSoundEvent(
                    this@GrandpaSki,
                    animName,
                    state,
                    eventType,
                    trackEntry,
                    eventName
                )
            }
        }

        val lastEntry = checkNotNull(trackController.addAnimation(0, animName, false, true))
        lastEntry.setListener { state, eventType, trackEntry, eventName ->
            onMoveEvent(
                this@GrandpaSki,
                animName,
                state,
                eventType,
                trackEntry,
                eventName
            )
        }
    }

    companion object {

        /**
         * Windows are frame ranges at 30 fps: speed is given only on the frames where skis push,
         * and 0 elsewhere, so motion comes in strokes.
         */
        private fun trackSpeed(scene: GrandpaSki, name: String, progress: Float): Float {
            val entry = checkNotNull(scene.spineObject.state.getCurrent(0))
            val entryTrackTime: Float = entry.trackTime

            when (name) {
                "ski/walk" -> {
                    val inWalkFrames = entryTrackTime in 10 / 30f..21 / 30f ||
                            entryTrackTime in 32 / 30f..46 / 30f
                    return if (inWalkFrames) {
                        if (scene.bewareRoad) 2.5f else 5f
                    } else 0f
                }
                "ski/walk2" -> {
                    val inWalkFrames = entryTrackTime in 4 / 30f..14 / 30f ||
                            entryTrackTime in 33 / 30f..44 / 30f
                    return if (inWalkFrames) 8f else 0f
                }
                "ski/push2" -> {
                    val inPushFrames = entryTrackTime in 4 / 30f..13 / 30f ||
                            entryTrackTime in 48 / 30f..60 / 30f
                    return if (inPushFrames) 12f else 0f
                }
            }
            // Clips other than the three ski ones get NaN.
            return Float.NaN
        }

        private fun onSoundEvent(
            scene: GrandpaSki,
            animationName: String,
            state: SpineAnimationState,
            eventType: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            scene.playStepSound(eventType, animationName, eventName)
        }

        private fun onMoveEvent(
            scene: GrandpaSki,
            animationName: String,
            state: SpineAnimationState,
            eventType: Int,
            entry: SpineTrackEntry,
            eventName: String
        ) {
            scene.playStepSound(eventType, animationName, eventName)
            // The final entry's COMPLETE (event type 3) triggers the choice and queuing of the next
            // sequence.
            if (eventType == SpineTrackEntry.COMPLETE) {
                scene.chooseAnimation()
            }
        }
    }
}
