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
     * Hidden in winter landscapes and once the scene is loaded.
     */
    override fun canStart(): Boolean
        = this.context.state.season.getId() != "winter"

    override fun onInit() {
        // These steps are queued at init, so they follow whatever onAttach adds.
        this.add(IdleTask("schaman/finish"))
        this.addCallbackLater { this.playBubenAnimation(this) }
        this.add(DelayAction(2))
        this.add(IdleAction())
        this.add(GrandpaActor.HomeInTask(grandpa))
        this.add(EndAction())
    }

    override fun onStart() {
        super.onStart()
        val actor = SpineActor(this.landscapeView)
        actor.setVisible(false)
        actor.setName("buben")
        actor.setAssetName("grandpa")
        actor.setAtlasName("grandpa")
        actor.setSkeletonFiles(arrayOf("buben.skel"))
        actor.setDefaultAnim("animation")
        actor.setScale(1f)
        actor.loadAsync {
            if (!landscape.isDisposed()) {
                actorContainer.addChild(actor)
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
        val soundTrack = SoundTrack("village/shaman.ogg")
        soundTrack.preload()
        this.sound = soundTrack
        this.setDirection(2)
        this.playBuben(1)
        val targetPosition = Vector2(this.nav.getNode(50).position)
        // With flag 1 the grandpa jumps straight to bone 50; otherwise he walks there.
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

    override fun resolveWalkAnim(walkAnim: String, stationary: Boolean): String? {
        if (this.animNames.contains(walkAnim)) {
            // Shaman animations give a fixed rotation when stationary, and no walk animation while
            // moving.
            return if (stationary) {
                "rotation/0"
            } else {
                null
            }
        }
        return super.resolveWalkAnim(walkAnim, stationary)
    }

    private fun playBuben(mode: Int) {
        this.human.dropItem("buben")
        // A mode of 1 or 2 is passed as the hand while the carry type stays 1.
        this.human.addCarryItem(
                hand = mode,
                carryType = 1,
                itemName = "buben",
                actor = null,
                itemScaleX = 0.0f,
                itemScaleY = 1.0f,
                pivot = instrumentOffset
        )
    }

    // Starts the dance animation 60 frames in
    private fun setTrackTime(track: SpineTrackEntry) {
        // 60 frames at 30 fps is 2 seconds.
        track.setTrackTime(60 / 30.0f)
    }

    private fun playSoundEvent(actor: ShamanGrandpa, name: String) {
        if (name == "snd") {
            actor.soundHelper.playSound(actor.sound)
        }
    }

    private fun playBubenAnimation(actor: ShamanGrandpa) {
        actor.playBuben(2)
    }

    companion object {
        private val instrumentOffset = Vector2(0.0f, -25.0f)
    }
}
