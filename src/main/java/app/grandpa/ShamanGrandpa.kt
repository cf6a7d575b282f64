package app.grandpa

import util.DebugFlags
import event.EventBus.ActorEvent
import event.EventBus.EventListener
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import sound.SoundTrack
import spine.actor.SpineActor
import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask

class ShamanGrandpa : GrandpaActivity("grandpa_shaman"), EventListener<ActorEvent> {
    private val animNames = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")
    private lateinit var sound: SoundTrack

    /**
     * Not in winter.
     */
    override fun canStart(): Boolean
        = this.context.state.season.getId() != "winter"

    override fun onInit() {
        // These steps are queued at init, so they follow whatever onAttach adds.
        this.add(IdleTask("schaman/finish"))
        this.addCallbackLater { this.carryBubenInHand2(this) }
        this.add(DelayAction(2))
        this.add(IdleAction())
        this.add(GrandpaActor.HomeInTask(grandpa))
        this.add(EndAction())
    }

    override fun onStart() {
        super.onStart()
        val buben = SpineActor(this.landscapeView)
        buben.setVisible(false)
        buben.setName("buben")
        buben.setAssetName("grandpa")
        buben.setAtlasName("grandpa")
        buben.setSkeletonFiles(arrayOf("buben.skel"))
        buben.setDefaultAnim("animation")
        buben.setScale(1f)
        buben.loadAsync {
            if (!landscape.isDisposed()) {
                actorContainer.addChild(buben)
            }
        }
    }

    fun handleEvent(event: ActorEvent) {
    }

    override fun doFinish() {
        this.eventBus.removeListener(this)
        this.human.dropItem("buben")
        // This assumes onAttach has run first; until then the lateinit sound is unset
        // and this call throws.
        this.sound.stop()
    }

    override fun onEvent(event: ActorEvent) {
        this.handleEvent(event)
    }

    override fun onAttach() {
        // The sound is loaded and prepared before the dance so the "snd" event can play it at
        // once.
        this.sound = SoundTrack("village/shaman.ogg").also { it.preload() }
        this.setDirection(2)
        this.carryBuben(1)
        val targetPosition = Vector2(this.nav.getNode(50).position)
        // With flag 1 the grandpa jumps straight to node 50; otherwise he walks there.
        if (this.hasFlag(1)) {
            this.navigation.setWorldPositionXZ(targetPosition)
        } else {
            this.prepareWalk()
            this.add(ActorMove(targetPosition))
        }
        // The skip-intro flag drops both the intro animations and the dance time offset.
        if (!DebugFlags.skipIntro) {
            this.add(IdleTask("schaman/start"))
            this.add(IdleTask("schaman/idle"))
        }
        val danceTask = IdleTask("schaman/dance")
        if (!DebugFlags.skipIntro) {
            danceTask.onEntry { this.setTrackTime(it) }
        }
        danceTask.setEventListener { this.playSoundEvent(this, it) }
        this.add(danceTask)
        // Nothing playing on the main track (grandpa still indoors) counts as finished.
        if (this.actor.tracks[0]?.isComplete() != false) {
            this.add(IdleTask("schaman/idle"))
        }
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        if (this.animNames.contains(walkAnim)) {
            // Shaman animations turn through the fixed rotation going forward, and through none
            // otherwise.
            return if (forward) {
                "rotation/0"
            } else {
                null
            }
        }
        return super.resolveWalkAnim(walkAnim, forward)
    }

    private fun carryBuben(hand: Int) {
        this.human.dropItem("buben")
        // The hand is 1 or 2; the carry type stays 1.
        this.human.addCarryItem(
                hand = hand,
                carryType = 1,
                itemName = "buben",
                actor = null,
                itemScaleX = 0.0f,
                itemScaleY = 1.0f,
                pivot = instrumentOffset
        )
    }

    // Starts the dance animation 60 frames in
    private fun setTrackTime(entry: SpineTrackEntry) {
        // 60 frames at 30 fps is 2 seconds.
        entry.setTrackTime(60 / 30.0f)
    }

    private fun playSoundEvent(scene: ShamanGrandpa, name: String) {
        if (name == "snd") {
            scene.soundHelper.playSound(scene.sound)
        }
    }

    private fun carryBubenInHand2(scene: ShamanGrandpa) {
        scene.carryBuben(2)
    }

    companion object {
        private val instrumentOffset = Vector2(0.0f, -25.0f)
    }
}
