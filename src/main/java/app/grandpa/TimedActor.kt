package app.grandpa

import animation.transition.DelayTask
import app.script.ActivityResult
import app.script.ScriptSpineActor
import app.script.Target
import random.RandomSelector
import util.DebugFlags
import village.action.ActorUtil
import village.action.GoToTargetCommand
import village.action.approached

abstract class TimedActor(id: String) : ActorUtil(id) {

    private var timerPending = false

    protected abstract fun onTimerFired()

    protected abstract fun getChildren(): Array<ActorUtil>

    init {
        // Thinking is driven by the timer through isThinkingEnabled rather than automatically.
        setAutoThink(false)
    }

    fun restartTimer() {
        startTimer()
    }

    protected fun startTimer() {
        // The delay falls between 1 and 30 s, fixed at 1 s with debug flags.
        var timeRange = 1000L..30000L
        if (DebugFlags.enabled) {
            timeRange = 1000L..1000L
        }

        timerPending = true
        addDelay(timeRange.random())
    }

    protected fun addWaitAction() {
        addScript(GoToTargetCommand(Target().apply {
            fixedLevel = true
        }))
    }

    override fun handleActivity(activityId: String) = ActivityResult.REJECT

    fun resetTimer() {
        startTimer()
    }

    /**
     * The id of the landscape's season now ("winter" …).
     */
    protected fun getSeason(): String = context.state.season.getId()

    /**
     * Ends the timer's wait at once (running or still queued), so the next decision comes without it.
     */
    fun skipDelay() {
        scriptControllerInstance.findTransition(DelayTask::class)?.finish()
    }

    protected fun chooseRandomChild(): ActorUtil {
        // Each child is bound to this body before canStart is checked, and the children that can
        // start are weighted by pickWeight. If none can start, an empty selection is passed to
        // RandomSelector.
        getChildren()
            .onEach { it.bindActor(actor) }
            .filter { it.canStart() }
            .toTypedArray()
            .let { children ->
                return RandomSelector(
                    children.map { child -> Pair(child.pickWeight, child) }.toTypedArray()
                ).select()
            }
    }

    override fun onIdle() {
        super.onIdle()
        // While the debug idle option is set, the timer is not restarted after idling.
        if (!DebugFlags.idleOption().value) {
            restartTimer()
        }
    }

    override fun isThinkingEnabled(): Boolean {
        // A pending timer is consumed exactly once: the flag is cleared before onTimerFired runs,
        // so a re-entrant call does not fire it twice.
        if (timerPending) {
            timerPending = false
            onTimerFired()
            return true
        }
        // An actor that has not loaded is marked busy and still reports that thinking is enabled.
        if (!actor.isLoaded()) {
            setBusy(true)
            return true
        }
        return super.isThinkingEnabled()
    }

    /**
     * Goes on to the scene as the next step: a scene with a place of its own (its script state) is
     * walked to first and run there, as the actor runs an activity.
     */
    fun switchTo(script: ScriptSpineActor, onFinished: (() -> Unit)? = null) {
        // The scene takes the turn of the timer's pending decision; after it the timer starts anew.
        timerPending = false
        script.bindActor(actor)
        addScript(script.approached(), onFinished)
    }
}
