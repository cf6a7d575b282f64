/*
 * A HUD panel that slides vertically under a two-state SwipeController, treating state 0 as open.
 * Offset changes move the panel's y and report a 0..1 progress to the HudScreen. Releases report
 * that progress and the prior open state. Completed animations sync the controller's open flag and
 * the global HUD visibility options. animateHud slides the panel out or back, with only one
 * transition at a time. Listeners are added in init and doInit, then removed in doDispose, which
 * also detaches the controller.
 */
package app.swipe

import common.AppThreads
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.lib.mp.pixi.RsMotionEvent
import ui.HudBase
import ui.SwipeController
import ui.SwipeEvent
import yo.core.options.HudOptions
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class SwipeHudPanel(private val screen: HudScreen) : HudBase() {
    private val swipeListener = SwipeListener()
    private val positionListener = PositionListener()
    private val hudListener = HudVisibilityListener()

    private lateinit var swipeController: SwipeController
    fun getSwipeController(): SwipeController = swipeController

    fun getSwipeHeight(): Float {
        return getSwipeController().getDistance()
    }
    fun isSwipeOpen(): Boolean {
        return getSwipeController().getState() == 0
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (!super.hitTest(x, y)) return false
        // Beyond the parent's test, only points above the swipe distance hit. With a distance of
        // 400, y = 450 misses.
        return y < getSwipeHeight()
    }

    private val motionListener = MotionEventHandler()

    private var swiping = false
    fun isSwiping(): Boolean {
        return swiping
    }

    fun resetSwipe() {
        getSwipeController().animateToState(0)
    }

    fun setLocked(locked: Boolean) {
        // Locking forces state 0 (open) with isOpen set; unlocking sets state 1.
        getSwipeController().setState(if (locked) 0 else 1)
        getSwipeController().isOpen = locked
    }

    private var transitioning = false

    fun animateHud(visible: Boolean) {
        val scale = requireStage().getUiManager().getScale()

        // While a transition runs, further calls are ignored until the controller's next
        // completion clears the flag.
        if (transitioning) return

        transitioning = true
        // addOnce makes this listener fire for one completion only. Visibility is applied after
        // the slide ends.
        getSwipeController().getOnComplete().addOnce(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                transitioning = false
                setVisible(visible)
            }
        })

        if (visible) {
            // When showing, the panel becomes visible before sliding in, so the slide can be seen.
            this.setVisible(true)
            getSwipeController().animateToState(getSwipeController().getState())
        } else {
            // When hiding, the panel slides out to -340 times the UI scale (-680 at scale 2) and
            // is hidden on completion.
            getSwipeController().animateToOffset(-340 * scale)
        }
    }


    private var progress = 0f

    private var swipeAttached: Boolean = false
    fun setSwipeAttached(value: Boolean) {
        // Repeated values are ignored, so attach and detach never run twice in a row.
        if (swipeAttached == value) return

        swipeAttached = value
        if (value) getSwipeController().attach(this) else getSwipeController().detach()
    }

    init {
        setInteractive(true)
        swipeController = SwipeController(this)

        getSwipeController().setOrientation(1)
        getSwipeController().getOnRelease().add(swipeListener)
        getSwipeController().onOffsetChange.add(positionListener)
        getSwipeController().getOnComplete().add(hudListener)
        getSwipeController().direction = 1
        getSwipeController().setStateCount(2)
        // Two states 400 apart, 200 duration, no elastic overshoot, and min and max offset both 0.
        getSwipeController().setDistance(400f)
        getSwipeController().setMinOffset(0f)
        getSwipeController().setMaxOffset(0f)
        getSwipeController().setDuration(200)
        getSwipeController().setElastic(false)
    }

    override fun doInit() {
        getOnMotion().add(motionListener)
    }

    override fun doDispose() {
        getOnMotion().remove(motionListener)

        getSwipeController().getOnRelease().remove(swipeListener)
        getSwipeController().onOffsetChange.remove(positionListener)
        getSwipeController().getOnComplete().remove(hudListener)
        setSwipeAttached(false)
        super.doDispose()
    }

    private fun offsetToProgress(offset: Float): Float {
        // With a distance of 400: offset 0 gives 1, -200 gives 0.5, and -400 or lower gives 0.
        // Positive offsets also give 1.
        return 1 - min(1f, max(0f, -offset / getSwipeController().getDistance()))
    }

    private fun updateSwipeOffset(offset: Float) {
        // Ignored off stage. The offset is floored to a whole pixel, so -12.7 becomes -13.
        if (stage == null) return
        super.setY(floor(offset))
        progress = offsetToProgress(offset)
        screen.setSwipeProgress(progress)
    }

    fun setSwipeHeight(value: Float) {
        // Relayout runs only when the distance actually changes.
        if (getSwipeController().getDistance() == value) return

        getSwipeController().setDistance(value)
        getSwipeController().relayout()
    }

    private inner class PositionListener: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val offset = getSwipeController().getOffset()
            updateSwipeOffset(offset)
        }
    }

    var swipeEnded = Signal<Any?>()

    private inner class SwipeListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val info = event as SwipeEvent

            swiping = true

            // Progress here is taken from the panel's current y, not from the controller's offset.
            val fullOffset = y
            val fullProgress = offsetToProgress(fullOffset)

            val swipeOpen = isSwipeOpen()
            // For a toggling release the prior state is the opposite of the current one.
            val wasSwipeOpen = if (info.isToggled()) !swipeOpen else swipeOpen

            screen.onSwipeRelease(fullProgress, wasSwipeOpen)
            swipeEnded.dispatch(null)
        }
    }

    var visibilityChanged = Signal<Any?>()

    private inner class HudVisibilityListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            // Reports the progress last set by updateSwipeOffset, then takes the open flag from
            // state 0.
            screen.onSwipeComplete(progress)
            val state = getSwipeController().getState()
            val isOpen = state == 0
            getSwipeController().isOpen = state == 0
            // the HUD options are updated on the main thread
            AppThreads.getMainThread().post { updateHudVisibility(isOpen) }
            // Ends the swiping flag that the release listener set.
            swiping = false
            visibilityChanged.dispatch(null)
        }
    }

    private fun updateHudVisibility(visible: Boolean) {
        // The posted update may run after disposal, so it stops here in that case.
        if (isDisposed) return
        val hud = UiOptions.hud
        // Nothing is recorded when the option already matches. Becoming visible records that the
        // HUD was shown. Hiding records it as hidden and shows the hint once, in controller mode
        // 1.
        if (hud.isVisible != visible) {
            hud.isVisible = visible
            if (visible) {
                HudOptions.setHudShown(true)
                return
            }
            HudOptions.setHudHidden(true)
            if (screen.getController().getMode() == 1 && !HudOptions.isHintShown()) {
                screen.getController().getView().getHudHint().show()
            }
        }
    }

    private inner class MotionEventHandler : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val e = event as RsMotionEvent

            // events with more than one pointer are consumed
            if (e.getPointerCount() > 1) {
                e.setConsumed(true)
            }
        }
    }
}
