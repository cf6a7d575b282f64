/*
 * Defines the pooled butterfly actor that a ButterflyPart creates and hands to wander scripts. The
 * actor keeps a type that controls its scale, its skin choice and how it is colored. Fireflies are
 * tinted with a depth-based "light" transform, while other types use the inherited coloring. The
 * owning script calls applySkin after the type is set, and releaseToPart hands the actor back to
 * its part.
 */
package village.butterfly

import color.ColorTransformUtil
import spine.actor.SpineActor
import random.RandomSelector

class Butterfly(private val part: ButterflyPart): SpineActor(part.stage) {

    /**
     * The setter returns early when the value does not change, so the scale is only reset on a
     * real change: 0.04 for FIREFLY and 0.09 for the other types.
     */
    var type = ButterflyType.BUTTERFLY
        set(value) {
            if (value == field) return
            field = value
            setScale(if (value == ButterflyType.FIREFLY) 0.04f else 0.09f)
        }

    init {
        name = "butterfly"
        setInteractive(false)
        assetName = "butterfly"
        atlasName = assetName
        setSkeletonFiles(arrayOf("butterfly.skel"))
        // 0.09 matches the scale the type setter gives BUTTERFLY, which is the starting type.
        setScale(0.09f)
        setDefaultAnim("fly_loop")
        setDefaultSkin("white")
    }

    override fun show() {
        setVisible(true)
    }

    override fun applyColor() {
        if (type == ButterflyType.FIREFLY) {
            // The depth factor is worldZ divided by the camera's maxZ, so a firefly at z 500 under
            // a maxZ of 1000 gets 0.5.
            val zMax = landscapeView.camera.maxZ.toFloat()
            val distanceFactor = worldZ / zMax
            val lightTransform = spine.requestColorTransform()
            context.updateColorTransform(lightTransform, distanceFactor, "light")
            spine.setColorTransform(lightTransform)
            spine.applyColorTransform()
            // These slots are then given a plain transform for the same depth, which replaces the
            // "light" tint on them.
            val noAdditionSlots = arrayOf(
                "body2",
                "head",
                "wing_1_up",
                "wing_1_up2",
                "wing_1",
                "wing_2",
                "us_3",
                "us_4",
            )
            val transform = ColorTransformUtil.create()
            context.updateColorTransform(transform, distanceFactor)
            for (slotName in noAdditionSlots) {
                spine.setSlotColorTransform(slotName, transform)
            }
            return
        }
        super.applyColor()
    }

    /**
     * Moths and fireflies always get a fixed skin. Other types draw one of six weighted skin names
     * from RandomSelector on every call.
     */
    fun applySkin() {
        val selectSkin = when(type) {
            ButterflyType.MOTH -> "moth"
            ButterflyType.FIREFLY -> "firefly"
            else -> {
                RandomSelector(arrayOf(
                    1.0f to "kapustniza",
                    0.3f to "krapivniza",
                    0.2f to "white",
                    0.2f to "yellow",
                    0.1f to "blue",
                    0.05f to "morfa",
                )).select()
            }
        }
        spine.skeleton.setSkin(selectSkin)
    }

    /**
     * Gives the actor back to the owning part's pool, which also detaches it from its parent.
     */
    fun releaseToPart() {
        part.releaseActor(this)
    }

    companion object {}

    enum class ButterflyType {
        BUTTERFLY,
        MOTH,
        FIREFLY,
    }
}
