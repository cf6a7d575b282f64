/*
 * Tilts a house with the wind and keeps its lantern following the tilt. Once added, it subscribes
 * to the wind model's change signal. Each change first recomputes swingAngle and only then has
 * every Lantern child re-aim, so lanterns always read the new value.
 */
package house

import common.MathUtil
import oriental.OrientalLandscape
import landscape.LandscapePart
import rs.core.event.EventListener
import kotlin.math.abs

class House: LandscapePart("house_mc") {

    var swingAngle: Float = 0.0f
        private set

    init {
        addPart(Lantern("lantern${1}_mc"))
    }

    override fun doLandDispose() {
    }

    private val swingListener = EventListener<Any?> { _ ->
        updateSwing()
        for (child in children) {
            if (child is Lantern) {
                child.updateStick()
            }
        }
    }

    private fun updateSwing() {
        val wind = (landscape as OrientalLandscape).windModel
        var speed = wind.speed
        val maxAngle = 8f
        // Clamps speed to the range -8 to 8 before smoothing, so a speed of 12 becomes 8 and -20
        // becomes -8.
        if (abs(speed) > maxAngle) {
            speed = if (speed > 0) maxAngle else -maxAngle
        }
        swingAngle = MathUtil.smooth(speed, 3f)
    }

    override fun doAdded() {
        updateSwing()
        val wind = (landscape as OrientalLandscape).windModel
        wind.onChange.add(swingListener)
    }

    override fun doRemoved() {
        val wind = (landscape as OrientalLandscape).windModel
        wind.onChange.remove(swingListener)
    }

    companion object {
    }
}
