/*
 * Runs a scripted scene in which the human actor leaves through a door, walks to one of two
 * navigation nodes and digs there with a shovel, with each step queued as a Transition task. Each
 * call to think() either queues the wrap-up tasks or queues more digging for the phase picked at
 * construction. Phase 0 digs along a line in short stretches and may end in a treasure, and phase
 * 1 digs once and then a deep hole with a randomly chosen ending. The inner tasks write the shared
 * fields lineStart, targetPosition, fading and the carry flags, and think(), the speed callback
 * and onUpdate read them. onInit must load the overlay skeleton before DigDeepTask uses it, and
 * onDispose drops the carried items and removes this listener.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.DelayTask
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.StopMoveCommand
import animation.transition.Transition
import event.EventBus
import geom.Vector2
import util.DirectionMath
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import village.action.ActorUtil
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaDiggingScene : DoorController("grandpa_digging"), EventBus.EventListener<EventBus.ActorEvent> {
    private val spineAnimationNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Picked once per scene: 0 means line digging driven by repeated think() calls, 1 means a
     * single dig followed by a deep hole.
     */
    private val phase = arrayOf(0, 1).random()
    private var diggingSpine: SpineActor? = null
    /**
     * These three flags mirror whether the matching carry item is attached, so the update methods
     * return early and never add the same item twice.
     */
    private var shovelBehind = false
    private var shovelInFront = false
    private var chestVisible = false
    /**
     * When true, or after 180 seconds, think() queues the wrap-up and any running DigsTask
     * finishes.
     */
    private var digDone = false
    /**
     * Set once the dig-hole animation ends; onUpdate then fades the overlay skeleton.
     */
    private var fading = false
    /**
     * Holds the dig spot from onStart until the first DigsTask overwrites it with the position
     * where its stretch starts, which it then measures distance from.
     */
    private var targetPosition = Vector2(0f, 0f)
    /**
     * World position where the current dig line began; think() compares the actor's X against it
     * to decide when to turn.
     */
    private var lineStart = Vector2(0f, 0f)
    /**
     * Navigation node id of the dig spot, 36 or 20, chosen in onStart.
     */
    private var digPoint = 0
    private val digAnimations = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something",
    )

    /**
     * Queued from onStart between two exits, so the actor goes out, comes back in through the
     * door, and only then leaves again with the spade.
     */
    private fun queueForgotSomething(point: Int) {
        if (context.state.weather.isRaining && !human.hasCarry()) {
            add(DoorController.DoorTask())
        }
        // Node 20 waits 3 before stopping, and any other node waits 34.
        if (point == 20) add(DelayAction(3))
        else add(DelayAction(34))
        add(StopMoveCommand())
        add(PlayAnimationTask("mini_scene/forgot_something"))
        add(DelayAction(2))
        add(IdleAction())
        add(createEnterTask())
        add(DelayTask(1000L))
    }

    private val diggingSpineObject: SpineObject?
        get() = diggingSpine?.spine

    /**
     * A null entry is skipped, so the sound hook only attaches to entries the track controller
     * actually returned.
     */
    private fun attachEventListener(entry: SpineTrackEntry?) {
        entry?.setListener { state, eventType, trackEntry, eventName ->
            handleTrackEvent(state, eventType, trackEntry, eventName)
        }
    }

    private fun handleTrackEvent(state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String) {
        // Only named events (type 5) whose names start with "snd_" play a sound; the prefix is cut
        // off, so "snd_dig" plays "dig.ogg".
        if (eventType == SpineTrackEntry.EVENT && eventName.startsWith("snd_")) {
            soundHelper.loadSound(eventName.substring(4) + ".ogg")
        }
    }

    /**
     * Runs when the dig_hole track finishes: stage 2 shows the chest, stage 3 attaches the shovel
     * in both carry slots, and any other stage only starts the fade.
     */
    private fun onDigHoleDone(task: DigDeepTask) {
        fading = true
        val stage = task.digStage
        if (stage != 2) {
            if (stage != 3) return
        } else {
            updateChestVisible(true)
            return
        }
        updateShovelBehind(true)
        updateShovelInFront(true)
    }

    /**
     * Each of these endings is chosen by DigDeepTask and runs when the dig_hole entry completes,
     * replacing track 0 and queueing follow-up animations after it.
     */
    private fun climbOut() {
        trackController.setAnimation(0, "diging/climb_out", false)
        updateShovelBehind(false)
    }

    private fun throwOutOil() {
        trackController.setAnimation(0, "diging/throw_out_oil", false)
        trackController.addAnimation(0, "mini_scene/scratch_head", false, true)
        // The oil jet plays on the overlay skeleton, not on the actor.
        diggingSpineObject?.setAnimation(0, "oil_jet", false)
        updateShovelBehind(false)
    }

    private fun throwOutTreasure() {
        attachEventListener(trackController.setAnimation(0, "diging/throw_out_treasure", false))
        trackController.addAnimation(0, "diging/climb_out_treasure", false, true)
        trackController.addAnimation(0, "diging/hole_treasure", false, true)
        updateShovelBehind(false)
    }

    private fun throwOutShovel() {
        attachEventListener(trackController.setAnimation(0, "diging/throw_out_shovel", false))
        trackController.addAnimation(0, "diging/climb_out_shovel", false, true)
        attachEventListener(trackController.addAnimation(0, "diging/hole_shovel", false, true))
    }

    private fun onTreasureReached() {
        updateChestVisible(true)
    }

    private fun updateShovelInFront(value: Boolean) {
        if (value == shovelInFront) return
        shovelInFront = value
        // The front and behind shovels share the item name "shovel", so dropping either one
        // removes it by that name.
        if (value) human.addCarryItem(2, 1, "shovel", null, 0f, 1f, Vector2(-35f, -55f).rotate(130f), Vector2(0f), 0f, 130f)
        else human.dropItem("shovel")
    }

    private fun updateShovelBehind(value: Boolean) {
        if (value == shovelBehind) return
        shovelBehind = value
        if (value) human.addCarryItem(1, 1, "shovel", null, 0f, 1f, Vector2(-35f, -55f).rotate(130f), Vector2(0f), 0f, 130f)
        else human.dropItem("shovel")
    }

    private fun updateChestVisible(value: Boolean) {
        if (value == chestVisible) return
        chestVisible = value
        if (value) human.addCarryItem(1, 3, "chest", null, 0f, 1f, Vector2(0f, 10f))
        else human.dropItem("chest")
    }

    /**
     * A zero blend makes these switches instant: leaving hole_shovel, and entering any of the four
     * listed animations.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == "diging/hole_shovel") return 0f
        if (listOf("diging/dig_start2", "diging/dig_finish2", "diging/throw_out_shovel", "diging/throw_out_treasure").contains(next)) return 0f
        return super.getBlendDuration(cur, next)
    }

    /**
     * The scene cannot start in winter.
     */
    override fun canStart() = context.state.season.getId() != "winter"

    override fun think() {
        // True only while track 0 plays plain "diging/dig"; during dig_sweat or any other
        // animation it is false.
        var digging = listOf("diging/dig").contains(actor.trackAnims[0])
        if (digDone || elapsedSeconds > 180f) {
            add(PlayAnimationTask("diging/dig_finish2"))
            add(ShowSpadeTask(true))
            add(ActorMove(digPoint, ActorMove.MoveMode.MOVE))
            add(DelayAction(2))
            add(IdleAction())
            add(createEnterTask())
            add(EndAction())
            return
        }
        when(phase) {
            0 -> {
                if (digging) {
                    // Each think() call in phase 0 has a 1 in 5 chance of ending with the
                    // treasure.
                    if (randomSource.nextInt(5) == 0) {
                        add(TreasureTask())
                        add(ActorMove(digPoint, ActorMove.MoveMode.MOVE))
                        add(DelayAction(2))
                        add(IdleAction())
                        add(createEnterTask())
                        add(EndAction())
                        return
                    }
                    // With a temperature factor of 0.75 the chance is sqrt(0.25) = 0.5; a factor
                    // of 1 gives 0, and above 1 the square root is NaN, so the comparison below is
                    // false and there is no sweat.
                    val sweatChance = sqrt(1 - context.state.weather.temperatureFactor())
                    val sweat = randomSource.nextFloat() < sweatChance
                    val distanceX = navigation.getWorldX() - lineStart.data[0]
                    // More than 125 units right of lineStart turns the actor to direction 1 and
                    // starts a new line; more than 125 left turns it to 2. Within that band it
                    // keeps digging 140 units, split into 75 and 65 around a sweat.
                    if (distanceX > 0 && abs(distanceX) > 125) {
                        if (sweat) {
                            add(PlayAnimationTask("diging/dig_sweat"))
                        }
                        add(ActorUtil.TurnAction(1))
                        add(BeginLineTask())
                        add(DigsTask(10))
                    } else if (distanceX < 0 && abs(distanceX) > 125) {
                        if (sweat) {
                            add(PlayAnimationTask("diging/dig_sweat"))
                        }
                        add(ActorUtil.TurnAction(2))
                        add(BeginLineTask())
                        add(DigsTask(10))
                    } else if (sweat) {
                        add(DigsTask(75))
                        add(PlayAnimationTask("diging/dig_sweat"))
                        add(DigsTask(65))
                    } else {
                        add(DigsTask(140))
                    }
                } else {
                    // Not digging yet, so the spade is shown, the start animation plays and a new
                    // line begins.
                    add(ShowSpadeTask(false))
                    add(PlayAnimationTask("diging/dig_start2"))
                    add(BeginLineTask())
                    add(DigsTask(10))
                }
            }
            1 -> {
                add(ShowSpadeTask(false))
                add(PlayAnimationTask("diging/dig_start2"))
                add(BeginLineTask())
                add(DigsTask(10))
                // Only the ending stages 0 to 2 are drawn here.
                val stage = arrayOf(0, 1, 2).random()
                add(DigDeepTask(stage))
                add(ActorMove(digPoint, ActorMove.MoveMode.MOVE))
                add(DelayAction(2))
                add(IdleAction())
                add(createEnterTask())
                add(EndAction())
            }
        }
    }

    override fun onInit() {
        super.onInit()
        loadSkeleton("chest", "animation", 1f)
        loadSkeleton("shovel", "animation", 1f)
        // The overlay is built at the navigation scale and flipped, and it stays hidden until
        // DigDeepTask shows it.
        val skeleton = loadSkeleton("diging_add", "oil_jet", navigation.getScale())
        skeleton.setFlipState(1)
        diggingSpine = skeleton
    }

    override fun onStart() {
        // While digging, the actor only advances during the pushing part of each dig cycle
        actor.setSpeedConfig { name, _ ->
            val current = spineObject.getState().getCurrent(0) ?: error("Required value was null.")
            // Looping track time wraps into one cycle: a track time of 2.3 with a duration of 1.0
            // gives progress 0.3.
            val progress = current.getTrackTime() / current.getTrackDuration()  % 1f
            return@setSpeedConfig if (name == "diging/dig") {
                // At progress 0.7 the speed is 0.4 times baseSpeed, and outside the window it is
                // 0, so the actor moves in steps. Other animations get NaN rather than a speed
                // from this callback.
                if (0.59574467f <= progress && progress <= 0.85106385f) { actor.baseSpeed * 0.4f }
                else { 0f }
            } else {
                Float.NaN
            }
        }
        var offset = Vector2(0f)
        digPoint = listOf(36, 20).random()
        if (digPoint == 20) {
            // The offset is 0.99 of the vector from node 3 to node 20, and the target lies that
            // far beyond node 20. With node 3 at (0,0) and node 20 at (100,0), the target is
            // (199,0).
            offset = nav.getNode(digPoint).position.minus(nav.getNode(3).position).times(0.99f)
            targetPosition = nav.getNode(digPoint).position.plus(offset)
        } else {
            targetPosition = nav.getNode(digPoint).position
        }
        // With flag 1 set, the walk is skipped: the actor is placed on the target at once, and
        // node 20 also faces direction 2.
        if (hasFlag(1)) {
            navigation.setWorldPositionXZ(targetPosition)
            if (digPoint == 20) setDirection(2)
            return
        }
        // A 1 in 5 chance of the forgot-something detour before the real exit.
        if (randomSource.nextInt(5) == 0) {
            addExit()
            queueForgotSomething(digPoint)
            add(ShowSpadeTask(true))
            addExit()
        } else {
            add(ShowSpadeTask(true))
            addExit()
        }
        if (digPoint == 20) {
            add(DelayAction(3))
            // MOVE_OFFSET with the same offset carries the actor past node 20 to the computed
            // target.
            var mover = ActorMove(digPoint, ActorMove.MoveMode.MOVE_OFFSET)
            mover.setOffset(offset)
            add(mover)
        } else {
            // The digPoint number itself is used as the delay here, so point 36 waits 36.
            add(DelayAction(digPoint))
        }
        add(StopMoveCommand())
    }

    override fun onDispose() {
        // Dropping both items by name clears them whatever the carry flags say.
        diggingSpine?.dispose()
        human.dropItem("chest")
        human.dropItem("shovel")
        eventBus.removeListener(this)
    }

    override fun onUpdate(timeDelta: Long) {
        super.onUpdate(timeDelta)
        val overlay = diggingSpineObject
        if (fading && overlay != null) {
            // timeDelta is in milliseconds, so alpha falls by 1/9 per second; from 1 it reaches 0
            // after 9 seconds.
            overlay.alpha = overlay.alpha - timeDelta / 1000f / 9f
        }
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        handleEvent(event)
    }

    fun handleEvent(event: EventBus.ActorEvent) {
    }

    /**
     * Dig and sweat animations turn with "diging/rotation", other dig animations with
     * "rotation/0"; when not moving forward they return null instead of deferring to the base.
     */
    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat") {
            return if (forward) "diging/rotation" else null
        }
        if (digAnimations.contains(walkAnim)) {
            return if (forward) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, forward)
    }

    /**
     * Plays the animation once on track 0, and the task lasts until that track finishes.
     */
    inner class PlayAnimationTask(private val animationName: String) : Transition() {
        private val label = "action(" + animationName + ")"

        override fun start() {
            trackController.setAnimation(0, animationName, false)
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
        }

        override fun describe() = label
    }

    /**
     * Finishes inside start(), so it takes no time in the queue.
     */
    inner class ShowSpadeTask(private val visible: Boolean) : Transition() {
        private val label = "showSpade($visible)"

        override fun start() {
            updateShovelBehind(visible)
            finish()
        }

        override fun describe() = label
    }

    inner class BeginLineTask : Transition() {
        private val label = "beginLine"

        override fun start() {
            // Records the line start for the 125-unit turn check in think().
            lineStart = worldPosition
            finish()
        }

        override fun describe() = label
    }

    /**
     * Loops the dig animation and ends once the actor's X is maxDistance from where the task
     * started. For example, DigsTask(140) started at X 500 ends at 640 or 360.
     */
    inner class DigsTask(private val maxDistance: Int) : Transition() {
        private val label = "digs($maxDistance)"

        override fun start() {
            targetPosition = worldPosition
            val entry = trackController.setAnimation(0, "diging/dig", true)
            attachEventListener(entry)
        }

        override fun onTick(deltaTime: Float) {
            // Velocity points along the facing direction; its size comes from the speed callback
            // set in onStart, so it is zero outside the push window.
            val directionSign = DirectionMath.sign(direction);
            val speed = actor.getCurrentSpeed()
            // Once the dig animation gives a positive speed, the queue's rate is used; at
            // a standstill a fixed 6 applies instead.
            val rate = if (speed > 0) scriptQueue.rate() else 6f
            val velocity = Vector2(speed * directionSign, 0f)
            scriptQueue.approach(velocity, rate, deltaTime)
            var travelled = abs(navigation.getWorldX() - targetPosition.data[0])
            if (digDone || elapsedSeconds > 180f || travelled >= this.maxDistance) {
                finish()
            }
        }

        override fun describe() = label
    }

    /**
     * Stage 0 climbs out, 1 throws out oil, 2 throws out treasure and 3 throws out the shovel,
     * each once dig_hole completes.
     */
    inner class DigDeepTask(val digStage: Int) : Transition() {
        private val label = "digDeep"

        override fun start() {
            val entry = trackController.setAnimation(0, "diging/dig_hole", false)
            attachEventListener(entry)
            diggingSpine?.setDirection(navigation.getDirection())
            // A zero default mix makes the overlay switch animations without blending.
            diggingSpineObject?.setDefaultMix(0f)
            diggingSpineObject?.setAnimation(0, "dig_hole", false)
            when(digStage) {
                0 -> {
                    entry?.runOnComplete {
                        climbOut()
                    }
                }
                1 -> {
                    entry?.runOnComplete {
                        throwOutOil()
                    }
                }
                3 -> {
                    entry?.runOnComplete {
                        throwOutShovel()
                    }
                }
                2 -> {
                    entry?.runOnComplete {
                        throwOutTreasure()
                    }
                }
            }
        }

        override fun onTick(deltaTime: Float) {
            // Each tick shows the overlay and places it 4 units above the actor, so it follows the
            // actor's position.
            diggingSpine?.setVisible(true)
            diggingSpine?.setWorldX(navigation.getWorldX())
            diggingSpine?.setWorldY(navigation.getWorldY() + 4f)
            diggingSpine?.setWorldZ(navigation.getWorldZ())
            simpleStateUpdateWaitTrack(0, deltaTime) {
                onDigHoleDone(this)
            }
        }

        override fun describe() = label
    }

    inner class TreasureTask : Transition() {
        private val label = "treasure"

        override fun start() {
            trackController.setAnimation(0, "diging/dig_treasure", false)
        }

        /**
         * When dig_treasure ends the chest is attached, then the tasks think() queued after it
         * move the actor back to the dig point and end the scene.
         */
        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime) {
                onTreasureReached()
            }
        }

        override fun describe() = label
    }

    companion object
}
