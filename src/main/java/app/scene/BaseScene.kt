package app.scene

import context.FrameDelta
import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject

/**
 * A scene of a landscape: a part whose display container is the landscape's clip named
 * landscapeMcClassName. Its visuals are updated with the whole context once it is added, and on
 * each change of the light.
 */
open class BaseScene(landscapeMcClassName: String, val minY: Float = 0f) : LandscapePart(landscapeMcClassName) {
    protected open fun updateVisuals() {
    }

    override fun doLandContextChange(delta: FrameDelta) {
        if (!delta.all && !delta.light) return
        updateVisuals()
    }

    /**
     * Colours a layer of the scene's picture (its kind, e.g. "ground", "snow", "light") as the
     * landscape's light colours it at the distance.
     */
    fun placeLayer(dob: DisplayObject, distance: Float, kind: String) {
        applyLightTransform(dob, distance, kind)
    }
}
