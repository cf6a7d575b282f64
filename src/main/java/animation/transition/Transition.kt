package animation.transition

import app.script.ScriptSpineActor
import util.DirectionMath
import geom.Vector2
import kotlin.reflect.KClass
import rs.core.event.Signal

/**
 * A single step of an actor script that runs on a stage.
 * Subclasses begin their work in [start], advance it in [onTick] and call [finish] when done.
 */
abstract class Transition {
    lateinit var stage: ScriptSpineActor
    private var finished = false
    private var cancelled = false

    private val events = Signal<Transition>()

    /** the type key under which the transition was created */
    var typeKey: KClass<*> = this::class

    /** records the call stack at the moment the transition was created */
    val creationTrace = Exception()

    /** dispatched once when the transition finishes */
    val eventDispatcher: Signal<Transition>
        get() = events

    fun update() {
        onUpdate()
    }

    protected open fun onUpdate() {

    }

    open fun finish() {
        // The guard makes finish idempotent, so a second call never advances the script again and
        // never dispatches twice.
        if (finished) {
            return
        }

        // The script controller advances before the finished flag is set and before listeners hear
        // of it.
        // A step that is not the running one (given up, or run inside another) advances nothing.
        if (stage.scriptControllerInstance.isCurrent(this)) {
            stage.scriptControllerInstance.next()
        }
        finished = true
        events.dispatch(this)
    }

    abstract fun describe(): String

    /**
     * Called on every tick while the transition runs.
     */
    open fun onTick(dt: Float) {
    }

    @get:JvmName("finishedOf")
    val isFinished: Boolean
        get() {
            return finished
        }

    fun isFinished(): Boolean = finished

    @get:JvmName("cancelledOf")
    val isCancelled: Boolean
        get() {
            return cancelled
        }

    fun isCancelled(): Boolean = cancelled

    /**
     * This only marks the transition; it does not finish it, so subclasses must react to the flag.
     */
    open fun cancel() {
        cancelled = true
    }

    open fun start() {

    }

    /**
     * The approach is skipped while the pivot is disabled, but the predicate is still checked on
     * every call.
     */
    protected fun stepUntil(dt: Float, predicate: () -> Boolean) {
        if (!stage.actor.isPivotDisabled) {
            val sign = DirectionMath.sign(stage.direction)
            val actor = stage.actor
            val speed = actor.getCurrentSpeed()
            // The motion rate is used only while the speed is above a tiny positive threshold;
            // otherwise a fixed rate of 6 applies.
            val rate = if (speed > 10.0E-9f) stage.scriptQueue.rate() else 6f
            stage.scriptQueue.approach(Vector2(speed * sign, 0.0f), rate, dt)
        }

        if (predicate()) {
            finish()
        }
    }

    protected fun simpleStateUpdateWaitTrack(
        trackIndex: Int,
        deltaTime: Float,
        onFinish: () -> Unit = {}
    ) {
        stepUntil(deltaTime) {
            val state = stage.actor.tracks[trackIndex]
            when {
                // A cancelled transition ends its wait on the next tick and still runs onFinish,
                // because cancel only sets a flag.
                state == null || state.isComplete() || state.getAnimationName() == null || cancelled -> {
                    onFinish.invoke()
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Moves an actor whose animations do not move its pivot along by its speed for the tick, as the
     * step's clip plays; any other actor is moved by its clip and stays where it is here.
     */
    protected fun advance(deltaTime: Float) {
        val actor = stage.actor
        if (actor.isPivotDisabled) {
            stage.scriptQueue.advance(deltaTime, actor.speedScale)
        }
    }
}
