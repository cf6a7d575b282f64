package landscape

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import scene.LandscapeContainer

/**
 * The display root of a landscape, with its geometry: the root part's container is the view itself.
 */
class LandscapeView(private val landscape: LandscapeContainer) : DisplayObjectContainer() {
    val root = LandscapePart()
    var ratio = 1f
    var depth = 1f
    var horizonY = 0f
        private set

    fun setHorizonY(y: Float) {
        horizonY = y
    }

    fun getLandscape(): LandscapeContainer = landscape

    fun getRenderer(): Renderer = landscape.renderer
}
