/*
 * Draws a lantern hanging from a house, swapping its lit and unlit clips when the landscape light
 * changes, and swaying through a Stick aimed opposite to the parent House's swing angle.
 */
package house

import util.Stick
import context.FrameDelta
import landscape.LandscapePart
import rs.core.severe
import part.MovieClipActor
import kotlin.random.Random

class Lantern (path: String): LandscapePart(path) {

    init {
        addPart(MovieClipActor("body_mc", 400f))
    }

    /**
     * Created in doAdded, so updateStick must not run before the lantern has been added.
     */
    private lateinit var stick: Stick

    private fun updateLight() {
        if (mc == null) {
            severe("Lantern.updateLight(), mc missing")
            return
        }
        val isOn = landscapeContext.light.isOn()
        val onMc = requireContainer().getChildByName("on_mc")
        val offMc = requireContainer().getChildByName("off_mc")
        if (isOn) {
            onMc.setVisible(true)
            offMc.setVisible(false)
            applyLightTransform(onMc, 400f, "light")
        } else {
            onMc.setVisible(false)
            offMc.setVisible(true)
            applyDistanceTransform(offMc, 400f)
        }
    }

    private fun updateStickAngle() {
        // Casts parent to House, so a Lantern must be a child of a House.
        var stickAngle = -(parent as House).swingAngle
        stick.setTargetAngle(stickAngle)
    }

    override fun doAdded() {
        stick = Stick(mc)
        // Length is 8 times a random factor from 0.7 up to just under 1.0, giving 5.6 to just
        // under 8; a draw of 0.5 gives 0.85 times 8, which is 6.8.
        stick.setLength((Random.nextFloat() * 0.3F + .7F) * 8f)
        stick.setDamping(0.98f)
        updateStickAngle()
    }

    override fun doRemoved() {
        stick.dispose()
    }

    override fun doLandContextChange(delta: FrameDelta) {
        // Skips the update unless the frame delta flags everything or the light.
        if (!delta.all && !delta.light) return
        updateLight()
    }

    fun updateStick () {
        updateStickAngle()
    }

     companion object {
    }
}
