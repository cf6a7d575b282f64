/*
 * A configured spine actor for one flock bird: the init block fixes its asset names, scale,
 * facing, speeds and the default walk animation. Each attachment update tints the "circle"
 * attachment with the arena's current overlay colour.
 */
package app.chicken

import app.script.VillageLandscape
import landscape.LandscapeView
import spine.actor.SpineActor

class Chicken(landscapeView: LandscapeView) : SpineActor(landscapeView) {

    var rooster = false

    private val villageLandscape = landscapeView.getLandscape() as VillageLandscape

    /**
     * Lazy, so the arena is fetched on the first attachment update rather than during
     * construction.
     */
    private val village by lazy {
        villageLandscape.getArena()
    }

    init {
        name = "chicken"
        assetName = "chicken"
        atlasName = "chicken"
        skeletonFiles = arrayOf("chicken.skel")
        setDefaultAnim("walk")
        setFlipState(1)

        scale = 0.1f
        interactive = false
        turnSpeed = 1f
        setWalkSpeed(45f)
        setRunSpeed(300f)
        setBaseSpeed(1f)
        setIdleDelay(1f)
        setSpeedScale(1f)
    }

    override fun updateAttachments() {
        getSpine().setAttachmentColor("circle", village.getOverlayColor())
    }

    companion object {
    }
}
