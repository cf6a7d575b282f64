/*
 * Drives a chicken actor by queueing steps (moves, delays, pecks) on its script queue; because the
 * queue repeats, onThinkStart refills it each time the steps have run. Grazing goes through
 * applyMotion, while runAway replaces the queue with a flight route when a stage touch lands
 * within 40 units, a cat or dog comes near, a "book_fall" sender is within 100 units, or the grace
 * timer runs out. pose holds the node key the chicken belongs to; applyMotion, scatter and arrival
 * at a pick point update it, and runAway reads it to choose the route. onActivate registers the
 * stage-touch and event-bus listeners, and onFinish removes them again.
 */
package app.chicken

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.DelayTask
import animation.transition.IdleTask
import animation.transition.SetModeCommand
import animation.transition.StartMoveCommand
import animation.transition.Transition
import util.DebugFlags
import app.base.GeomUtil
import event.EventBus
import geometry.MutableVector2
import geom.Vector2
import app.nav.MovePath
import app.script.ApproachData
import app.script.ScriptSpineActor
import app.sound.SoundIds
import util.RandomUtil
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import spine.actor.AnimParams
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

class ChickenBehavior : ScriptSpineActor("chicken"), EventBus.EventListener<EventBus.ActorEvent> {
    /**
     * Countdown read by onUpdate, where zero or less means disarmed; crossing zero triggers
     * runAway, and graze resets it to zero.
     */
    private var graceTimer = 0
    /**
     * Decides both which route runAway queues and whether applyMotion moves around the current
     * node or first changes pose.
     */
    var pose = 25
        private set
    /**
     * Nodes where a flight from pose 25 may end; reaching one puts pose back to 25.
     */
    private val pickPoints = listOf(27, 28)

    init {
        // PeckTask reads this rate back when it damps the velocity.
        scriptQueue.setRate(4f)
        // The chicken thinks again each time its steps have run.
        setRepeating(true)
    }

    companion object

    /**
     * The vector from Vector2.random(100f) is multiplied by (1, 0.2), so the vertical spread is a
     * fifth of the horizontal one; key 34 forces y to zero or below (8 becomes -8), and key 5
     * forces it to zero or above plus 20 (-8 becomes 28).
     */
    private fun computeMoveOffset(position: Int): Vector2 {
        val offset = Vector2.random(100f).times(Vector2(1f, 0.2f))
        when (position) {
            34 -> {
                offset.data[1] = -abs(offset.data[1])
            }

            5 -> {
                offset.data[1] = abs(offset.data[1])
                offset.data[1] += 20f
            }
        }
        return offset
    }

    /**
     * The point is converted in place into the parent's local space, so the caller's vector
     * changes; unless force is set, nothing happens while the chicken is already running.
     */
    private fun runAwayIfNear(motionPoint: Vector2, minDistance: Float, force: Boolean) {
        if (!force && isRunning) {
            return
        }
        actor.parent?.globalToLocal(motionPoint, motionPoint)

        val distance = GeomUtil.distance(motionPoint.data[0], motionPoint.data[1], actor.x, actor.y)
        if (distance < minDistance) {
            runAway()
        }
    }

    /**
     * A new position updates pose before its step is queued. Half the time a 1–3 s peck follows,
     * then nextInt(1, 3) gives 1 or 2 rounds of a 3–6 s pause and a 5–9 s peck, so at most six
     * steps are added.
     */
    private fun applyMotion(position: Int) {
        val offset = computeMoveOffset(position)
        if (position == pose) {
            add(ActorMove(position, offset))
        } else {
            pose = position
            add(DelayAction(position, offset, true))
        }

        if (randomSource.nextBoolean()) {
            add(PeckTask(Random.nextInt(1000, 3000)))
        }

        val numPecks = randomSource.nextInt(1, 3)
        for (i in 0 until numPecks) {
            val breakDuration = Random.nextInt(3000, 6000)
            add(DelayTask(breakDuration))

            val peckDuration = Random.nextInt(5000, 9000)
            add(PeckTask(peckDuration))
        }
    }

    private fun onStageMotion(e: RsMotionEvent) {
        // Set before any check, so every stage touch is consumed, even one the chicken ignores.
        e.isConsumed = true
        if (!e.isActionDown) return
        if (e.isHandled) return
        if (actor.parent == null) return

        val position = Vector2(e.x, e.y)
        // force lets a tap restart the flight even while running.
        runAwayIfNear(position, 40f, true)
    }

    /**
     * Counts its own duration; each tick subtracts at most 50 ms, so a 200 ms frame only removes
     * 50 and slow frames stretch the peck.
     */
    inner class PeckTask(private var remainingMs: Int) : Transition() {
        private val name = "peck"

        override fun describe(): String = name

        override fun onTick(dt: Float) {
            scriptQueue.dampVelocity(MutableVector2(0f), scriptQueue.rate(), dt)

            remainingMs -= minOf(50, (dt * 1000f).toInt())
            if (remainingMs <= 0) {
                finish()
            }
        }

        /**
         * Makes the actor visible again before putting the peck animation on track 0.
         */
        override fun start() {

            actor.isVisible = true

            trackController.setAnimation(0, AnimParams("peck/default", true))

        }
    }

    /**
     * Clears the queued steps, then queues a route by pose: three moves for 34 and two for 5, both
     * ending at 28, or one move to a random pick point for 25. Any other pose queues nothing, yet
     * the controller is still restarted.
     */
    private fun runAway() {
        if (isVerbose && DebugFlags.logEnabled) {
            log("===${actor.name}.runAway()")
        }
        scriptControllerInstance.reset()
        when (pose) {

            34 -> {
                add(ActorMove(3, ActorMove.MoveMode.MOVE))
                add(ActorMove(26, ActorMove.MoveMode.MOVE))
                add(ActorMove(28, ActorMove.MoveMode.MOVE))
            }

            25 -> {
                add(
                    ActorMove(
                        pickPoints.random(Random),
                        ActorMove.MoveMode.MOVE
                    )
                )
            }

            5 -> {
                add(ActorMove(18, ActorMove.MoveMode.MOVE))
                add(ActorMove(28, ActorMove.MoveMode.MOVE))
            }
        }
        scriptControllerInstance.start()
    }

    override fun getBlendDuration(
        cur: String,
        next: String
    ): Float {
        // Peck and idle blend over one second in either direction; every other pair uses the base
        // duration.
        if (cur == "peck/default" && next == "idle/default") {
            return 1f
        }
        if (cur == "idle/default" && next == "peck/default") {
            return 1f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * Crouch idle that also passes a randomly picked sound name to the sound helper at full
     * volume.
     */
    inner class IdleCrouchTask : IdleTask("idle/crou") {

        override fun start() {
            super.start()
            soundHelper.loadSound(
                RandomUtil.pick(SoundIds.soundNames()),
                volume = 1f
            )
        }
    }

    override fun onThinkStart() {
        // With no spine state, the refill is skipped and the queue gets no new steps.
        if (spineObject.state.isNull()) return

        // Once the animation is done, the chicken only waits 3–6 s before thinking again.
        if (isAnimationDone) {
            val time = Random.nextInt(3000, 6000)
            add(DelayTask(time))
            return
        }

        if (getChicken().rooster) {
            add(IdleCrouchTask())
        }

        applyMotion(pose)
    }

    override fun onFinish() {
        super.onFinish()
        // Removal relies on the bound reference ::onStageMotion equalling the one added in
        // onActivate.
        landscapeView.renderer.requireStage().onMotion.remove(::onStageMotion)
        eventBus.removeListener(this)
    }

    fun getChicken(): Chicken = actor as Chicken

    override fun onApproach(data: ApproachData) {
        // Only the two approachers registered in onActivate (cat at 70, dog at 110) cause a
        // flight; a null target throws.
        val approacher = checkNotNull(data.target)
        if (approacher.name != "cat" && approacher.name != "dog") return
        runAway()
    }

    fun graze(position: Int) {
        if (isVerbose && DebugFlags.logEnabled) {
            log("===${actor.name}.graze()")
        }
        // Grazing disarms any pending grace timeout before the queue is restarted at the given
        // node.
        graceTimer = 0
        startWalking()
        scriptControllerInstance.reset()
        applyMotion(position)
        scriptControllerInstance.start()
    }

    override fun onArriveAtNode(position: Int) {
        super.onArriveAtNode(position)
        // Arriving at a pick point resets pose to 25, so the next runAway picks a random point
        // again; nodes 25 and 34 only restart walking.
        if (position in pickPoints) {
            startWalking()
            pose = 25
        } else if (position == 25 ||
            position == 34
        ) {
            startWalking()
        }
    }

    fun isAtTarget(): Boolean {
        // True only when the nearest path point equals pose and the chicken isn't running.
        val position = MovePath.findNearestPoint(nav, worldPosition)
        return pose == position && !isRunning
    }

    override fun onBeforeStep(v: Transition) {
        super.onBeforeStep(v)
        // The exact class is compared, so subclasses of ActorMove are skipped; beyond 200 units
        // from node 25 the walk speed is tripled, e.g. at 250 units speed becomes speed * 3.
        if (v::class == ActorMove::class && actor.walkName == "walk") {
            val target = nav.getNode(25).position
            val d = worldPosition.minus(target)
            val distance = sqrt(d.data[0] * d.data[0] + d.data[1] * d.data[1])
            val speed = actor.walkSpeed
            setSpeed(if (distance > 200f) speed * 3 else speed)
        }
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        if (event.name != "book_fall") return
        if (isRunning) return
        // The sender must be a ScriptSpineActor, or the cast throws.
        val d = worldPosition.minus((checkNotNull(event.sender) as ScriptSpineActor).worldPosition)
        val dist = sqrt(d.data[0] * d.data[0] + d.data[1] * d.data[1])
        if (dist < 100f) runAway()
    }

    override fun onActivate() {

        // Resets the skin, shows the actor, faces it in direction 1 or 2 at random and stops it
        // before the listeners are attached.
        spineObject.skeleton.setSkin("")
        if (!actor.isActive) actor.show()
        actor.isVisible = true

        setSpeed(actor.walkSpeed)
        setDirection(if (randomSource.nextBoolean()) 1 else 2)
        stopActor()

        landscapeView.renderer.requireStage().onMotion.add(::onStageMotion)
        eventBus.addListener("book_fall", this)
        addApproachData(ApproachData("cat", distance = 70f))
        addApproachData(ApproachData("dog", distance = 110f))
    }

    override fun onUpdate(dt: Long) {
        if (graceTimer > 0) {
            // graceTimer and dt share a unit: 500 counted down by 16 per update reaches zero on
            // the 32nd update.
            graceTimer -= dt.toInt()
            if (graceTimer <= 0) {
                runAway()
            }
        }
    }

    fun runTo(key: Int) {
        if (isVerbose && DebugFlags.logEnabled) {
            log("===${actor.name}.runTo()")
        }

        // Runs to the node with an offset, then goes back to walk mode; pose isn't changed here.
        val offset = computeMoveOffset(key)
        scriptControllerInstance.reset()
        add(SetModeCommand("run"))
        add(StartMoveCommand())
        val m = ActorMove(key, ActorMove.MoveMode.MOVE_OFFSET)
        m.setOffset(offset)
        add(m)
        add(SetModeCommand("walk"))
        scriptControllerInstance.start()
    }

    fun scatter(key: Int) {
        if (isVerbose && DebugFlags.logEnabled) {
            log("===${actor.name}.scatter($key)")
        }

        // Places the chicken at once without queueing steps; the offset's second component goes to
        // worldZ, and the actor's own offset is added on both axes.
        val offset = computeMoveOffset(key)
        val position = nav.getNode(key).position.plus(offset)
        actor.worldX = position.data[0] + actor.getOffset().data[0]
        actor.worldZ = position.data[1] + actor.getOffset().data[1]
        pose = key
    }

    fun setGraceTimer(time: Int) {
        // An armed timer isn't extended by repeated calls.
        if (graceTimer <= 0) {
            graceTimer = time
        }
    }
}
