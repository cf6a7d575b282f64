/*
 * Builds the village door as a Spine actor and drives its animations, its sounds and the shared
 * open or closed door state. Construction creates the actor, adds it to the arena container and
 * subscribes to culture changes so the skin follows them; unsubscribeCulture removes that
 * subscription. A tap leads to playIdleRoutine, which either toggles grandpa's exit or queues a
 * full open, idle and close cycle through playAnimation. Track listeners set up by attachHandler,
 * open and close pass Spine callbacks, filtered by numeric type, to the sound and state helpers.
 */
package village

import app.script.Constants
import app.script.VillageLandscape
import context.CultureController
import landscape.LandscapeView
import random.RandomPicker
import rs.core.severe
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import sound.playSound
import spine.actor.SpineActor

class DoorController(
    obj: SpineObject,
    private val view: LandscapeView
) {

    private val spine = obj
    private val village = view.landscape as VillageLandscape
    private val arena get() = village.arena
    /**
     * Read through a getter on each access, so it follows the village model's current door state.
     */
    private val doorState get() = village.model.doorState
    /**
     * Captured once at construction, and must be declared before door, whose initializer adds the
     * actor to it.
     */
    private val container = arena.container
    /**
     * handleDoorEvent matches incoming event names against these entries by index, so reordering
     * them changes which helper each name triggers.
     */
    private val animationNames = arrayOf("open_start", "open_end", "close_start", "close_end", "knock", "slam")
    private val openRandom = RandomPicker(2)
    private val closeRandom = RandomPicker(2)

    private fun playKnockSound() {
        village.context.playSound("village/knock.ogg", 0.3f, 0f)
    }

    private fun playSlamSound() {
        village.context.playSound("village/slam.ogg", 0.3f, 0f)
    }

    private fun applySkin(obj: SpineObject) {
        // Any culture other than WEST gets the russian skin.
        if (village.context.cultureController.culture == CultureController.Culture.WEST) {
            obj.skeleton.setSkin("american")
        } else {
            obj.skeleton.setSkin("russian")
        }
    }

    /**
     * Runs during construction after the fields above are set, so spine, village and container are
     * ready when it uses them.
     */
    val door: SpineActor = run {
        val obj = spine
        applySkin(obj)
        obj.setDefaultMix(0f)
        val door = SpineActor(view, obj)
        door.setName("door_spn")
        door.setDefaultAnim("idle")
        door.setZOrderUpdateEnabled(true)
        door.setScale(1.046875f)
        door.setWorldX(-3f)
        door.setWorldY(0f)
        door.setWorldZ(Constants.doorWorldZ)
        door.setup()
        door.onTap.add(::onDoorTap)
        container.addChild(door)
        village.context.cultureController.onChange.add(::onCultureChange)
        door
    }

    private fun onDoorTap(e: RsMotionEvent) {
        arena.doorController.playIdleRoutine()
    }

    private fun onCultureChange(controller: CultureController) {
        applySkin(spine)
    }

    private fun handleDoorEvent(type: Int, data: String) {
        // Only type 5 callbacks act here; the event name picks the helper, and names not in
        // animationNames are ignored.
        if (type == 5) {
            when (data) {
                animationNames[0] -> {
                    startOpening()
                }
                animationNames[1] -> {
                    onOpenFinished()
                }
                animationNames[2] -> {
                    playCloseSound()
                }
                animationNames[3] -> {
                    settleIdle()
                }
                animationNames[4] -> {
                    playKnockSound()
                }
                animationNames[5] -> {
                    playSlamSound()
                }
            }
        }
    }

    private fun handleClose(state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, data: String) {
        if (type == 0) {
            playCloseSound()
        }
        if (type == 3) {
            settleIdle()
        }
    }

    private fun handleOpen(state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, data: String) {
        if (type == 0) {
            startOpening()
        }
        if (type == 3) {
            onOpenFinished()
        }
    }

    private fun settleIdle() {
        // Marks the door closed before returning the track to the non-looping idle animation.
        doorState.setOpen(false)
        spine.setAnimation(0, "idle", false)
    }

    private fun onOpenFinished() {
    }

    private fun playCloseSound() {
        // The picked value plus one forms the file number, so a pick of 2 plays door_close_3.ogg.
        val index = closeRandom.pick(5) + 1
        village.context.playSound("village/door_close_$index.ogg", 0.05f, 0f)
    }

    private fun startOpening() {
        doorState.setOpen(true)
        val index = openRandom.pick(5) + 1
        village.context.playSound("village/door_open_$index.ogg", 0.05f, 0f)
    }

    fun playIdleRoutine() {
        // A hidden grandpa makes a tap toggle his exit: an exit already in progress is cancelled,
        // otherwise a new one starts. A grandpa busy with a script makes the tap do nothing.
        if (arena.grandpa.isHidden ) {
            if (arena.grandpa.isExiting()) {
                arena.grandpa.cancelExit()
            } else {
                arena.grandpa.exit()
            }
            return
        } else if (arena.grandpa.isBusyWithScript() ) {
            return
        } else {

            // Only this first call replaces what track 0 plays; the rest are queued behind it, so
            // the door opens, idles twice, closes and ends on idle.
            playAnimation("open_full", 1f)
            playAnimation("idle_full", 1f, true)
            playAnimation("idle_full", 1f, true)
            playAnimation("close_full", 1f, true)
            playAnimation("idle", 1f, true)
        }
    }

    fun playAnimation(animName: String, timeScale: Float, enqueue: Boolean = false): SpineTrackEntry? {
        val obj = spine
        val trackEntry = obj.setAnimation(0, animName, false, enqueue)
        // A missing animation is logged and yields null, with no handler attached.
        if (trackEntry.isNull()) {
            severe("===" + door.getName() + ": No such animation \"" + animName + "\" track:0")
            return null
        }
        trackEntry.setTimeScale(timeScale)
        attachHandler(enqueue, trackEntry, ::handleDoorEvent)
        obj.update(0f)
        return trackEntry
    }

    fun reset() {
        spine.setAnimation(0, "idle", false)
        spine.update(0f)
        doorState.setOpen(false)
    }

    fun unsubscribeCulture() {
        village.context.cultureController.onChange.remove(::onCultureChange)
    }

    companion object {
        // A queued entry reports its own start event; otherwise the start is signalled right away.
        private fun attachHandler(enqueued: Boolean, entry: SpineTrackEntry, handler: (Int, String) -> Unit) {
            if (enqueued) {
                entry.setListener { state, type, trackEntry, eventName ->
                    forwardQueuedEntryEvents(handler, state, type, trackEntry, eventName)
                }
            } else {
                handler(0, "")
                entry.setListener { state, type, trackEntry, eventName ->
                    forwardPlayingEntryEvents(handler, state, type, trackEntry, eventName)
                }
            }
        }

        private fun forwardQueuedEntryEvents(handler: (Int, String) -> Unit, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, data: String) {
            if (type == 0 || type == 3 || type == 5) handler(type, data)
        }

        /**
         * Leaves out type 0, which attachHandler already delivered directly for this entry.
         */
        private fun forwardPlayingEntryEvents(handler: (Int, String) -> Unit, state: SpineAnimationState, type: Int, trackEntry: SpineTrackEntry, data: String) {
            if (type == 3 || type == 5) handler(type, data)
        }
    }

    fun hasAnimation(animationName: String): Boolean {
        return spine.getState().hasAnimation(animationName)
    }

    fun isIdleComplete(): Boolean {
        val currentTrack = spine.state.getCurrent(0)
        if (currentTrack == null) {
            return true // No current track means idle is complete
        }

        val animationName = currentTrack.animationName
        if (animationName == null) {
            return true // No animation name means idle is complete
        }

        // Otherwise idle counts as complete only when the current track is idle and reports itself
        // complete; any other animation returns false.
        return animationName == "idle" && currentTrack.isComplete()
    }

    fun isOpen() : Boolean {
        return doorState.isOpen()
    }

    fun close() {
        // Unlike playAnimation, close and open replace track 0 without a null check and send type
        // 0 and type 3 callbacks to their own handlers.
        spine.setAnimation(0, "close", false).setListener { state, type, trackEntry, eventName ->
            handleClose(state, type, trackEntry, eventName)
        }
    }

    fun open() {
        spine.setAnimation(0, "open", false).setListener { state, type, trackEntry, eventName ->
            handleOpen(state, type, trackEntry, eventName)
        }
    }

}
