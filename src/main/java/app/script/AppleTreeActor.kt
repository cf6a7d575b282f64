/*
 * A Spine tree actor for the village arena. The init block sets its name, default animation,
 * assets and skeleton file. enter() adds it to the arena container and then sets its events,
 * scale, skin, tracks, position and swing. leave() removes it again. The arena is resolved lazily
 * from the landscape, so it is first looked up when enter() or leave() runs.
 */
package app.script

import spine.actor.SpineActor
import landscape.LandscapeView

class AppleTreeActor(view: LandscapeView) : SpineActor(view) {
    /**
     * The cast throws ClassCastException at construction if the view's landscape is not a
     * VillageLandscape.
     */
    private val landscape = view.getLandscape() as VillageLandscape
    private val arena: VillageArena by lazy { landscape.getArena() }
    private var isSwingEnabled = true

    init {
        setName("tree")
        defaultAnim = "idle"
        assetName = "grandpa"
        setAtlasName("grandpa")
        skeletonFiles = arrayOf("tree.skel")
    }

    override fun doDispose() {
        spine.dispose()
    }

    fun enter() {
        arena.getContainer().addChild(this)
        val data = spine.getStateData()
        // Registers named events at numbered points, each tagged "snd". "shake_apple_tree_mega"
        // and "shake_apple_tree_mega2" get six entries each, and each mega2 entry sits one below a
        // mega entry, for example 69 and 70.
        data.addEvent("kick_apple_tree", 57, "snd")
        data.addEvent("shake_apple_tree", 63, "snd")
        data.addEvent("shake_apple_tree_mega", 70, "snd")
        data.addEvent("shake_apple_tree_mega", 80, "snd")
        data.addEvent("shake_apple_tree_mega", 90, "snd")
        data.addEvent("shake_apple_tree_mega", 100, "snd")
        data.addEvent("shake_apple_tree_mega", 112, "snd")
        data.addEvent("shake_apple_tree_mega", 117, "snd")
        data.addEvent("shake_apple_tree_mega2", 69, "snd")
        data.addEvent("shake_apple_tree_mega2", 79, "snd")
        data.addEvent("shake_apple_tree_mega2", 89, "snd")
        data.addEvent("shake_apple_tree_mega2", 99, "snd")
        data.addEvent("shake_apple_tree_mega2", 111, "snd")
        data.addEvent("shake_apple_tree_mega2", 116, "snd")
        setScale(0.78124994f)
        updateTransform()
        val skins = getLandscape().getContext().state.season.getId()
        spine.setDefaultMix(0.25f)
        spine.setPlaying(true)
        spine.getSkeleton().setSkin(skins)
        // Resetting to the setup pose after setSkin makes the slots take their attachments from
        // the new skin.
        spine.getSkeleton().setToSetupPose()
        val color = arena.getOverlayColor()
        spine.setAttachmentColor("tree_shadow", color)
        spine.getState().setAnimation(0, "idle", true)
        // Track 1 plays the storm loop on top of idle, but with alpha 0 it adds nothing to the
        // pose.
        spine.getState().setAnimation(1, "idle_storm", true).setAlpha(0f)
        setWorldPositionXZ(arena.getNav().getNode(8).getPosition())
        setVisible(true)
        setSwing(skins != "winter")
        // A zero-time update applies the tracks and attachments set above to the skeleton without
        // advancing the animation.
        spine.update(0f)
    }

    fun leave() {
        arena.getContainer().removeChild(this)
    }

    fun setSwing(isEnabled: Boolean) {
        isSwingEnabled = isEnabled
        // When enabled, slot "swing2" gets the attachment named "swing1", not "swing2".
        spine.setAttachment("swing", if (isEnabled) "swing" else "")
        spine.setAttachment("swing2", if (isEnabled) "swing1" else "")
    }

    /**
     * Takes the actor onto the tree at its slot and bone (the swing's rider).
     */
    fun attachToSlot(actor: SpineActor, slotName: String, boneName: String) {
        attachActor(actor, slotName, boneName)
    }
}
