/*
 * Adds a Lights object to the anchor's parent right after the anchor, at the anchor's x and y,
 * named after it; detach removes and disposes it.
 */
package app.lights

import light.Lights
import rs.lib.mp.pixi.DisplayObject

class LightsAttachment(dob: DisplayObject, val lights: Lights) {
    val anchor = dob

    init {
        anchor.requireParent().addChildAt(lights, anchor.requireParent().children.indexOf(anchor) + 1)
        lights.x = anchor.x
        lights.y = anchor.y
        lights.name = "lights_${anchor.name}"
    }

    fun detach() {
        anchor.requireParent().removeChild(lights)
        lights.dispose()
    }
}
