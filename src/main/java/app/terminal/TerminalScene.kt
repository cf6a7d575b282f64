/*
 * A scene for the "terminal_mc" landscape that adds a TerminalLabel at construction. On each
 * visual update it places the ground layer, plus the snow layer when a body exists, at 280. It
 * then shows or hides the lights to match landscape.lights and places them only when they are on.
 */
package app.terminal

import app.scene.BaseScene

class TerminalScene : BaseScene(
    landscapeMcClassName = "terminal_mc",
    minY = 280f,
) {
    init {
        addPart(TerminalLabel())
    }

    override fun updateVisuals() {
        val lightsEnabled = landscape.lights.isOn
        val container = container
        val body = container.getChildByNameOrNull("body_mc")
        // The snow layer is only placed when the scene has a body layer.
        val background = if (body != null) {
            container.getChildByNameOrNull("snow_mc")?.let { placeLayer(it, 280f, "snow") }
            body
        } else {
            // Without a body layer, the whole container is placed as the ground.
            container
        }
        placeLayer(background, 280f, "ground")

        // Unlike body and snow, the lights layer is looked up without a null fallback, so it is
        // expected to be present.
        val lights = container.getChildByName("lights_mc")
        lights.visible = lightsEnabled
        if (! lightsEnabled) return

        placeLayer(lights, 280f, "light")
    }

    companion object
}
