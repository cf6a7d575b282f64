package context

import app.flag.ToggleFlag
import rs.core.event.Event
import rs.core.event.Signal
import sound.SoundPoolHolder

/**
 * The context a landscape runs in: where its sounds come from, its settings, and the events that
 * tell its parts what changed, each carrying a LandscapeContextDelta.
 */
class LandscapeHolder(val soundSource: SoundPoolHolder?) {
    val events = Signal<Event>()

    /**
     * Whether the landscape's optional content, the egg hunt, is on.
     */
    val settings = ToggleFlag(false)

    var soundVolume = 1f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            events.dispatch(Event(EVENT_CHANGE, LandscapeContextDelta(sound = LandscapeContextDelta.Change(true))))
        }

    companion object {
        const val EVENT_CHANGE = "change"
    }
}
