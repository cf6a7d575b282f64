package sound

import rs.core.event.Signal

/**
 * Where a landscape's sounds play: their bus sets the volume of them all.
 */
class SoundPoolHolder {
    val bus = Bus()

    class Bus {
        val onChange = Signal<Any?>()
        var volume = 1f
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                onChange.dispatch(this)
            }
    }
}
