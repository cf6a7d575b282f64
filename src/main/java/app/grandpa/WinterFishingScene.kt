/*
 * Runs grandpa's winter ice-fishing activity as a queue of transitions. onStart preloads the
 * shared sounds, posts the "fishing" appearance and either spawns him in place or queues the walk,
 * hole drilling and start clips. onThinkStart then queues the next step by chance (idle, sleep, a
 * failed catch or a success) until 180 seconds pass, when the finish sequence takes him home. The
 * inner transitions play clips and hook sounds onto named clip events; caughtFish links the
 * success clip's start to its per-tick gold glow, and onEnter/doFinish add and remove the
 * interaction listener.
 */
package app.grandpa

import app.script.ScriptSpineActor
import animation.transition.DelayAction
import animation.transition.DelayTask
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask
import animation.transition.Transition
import village.cat.FishingBehavior
import village.action.ActorUtil
import spine.actor.SpineActor
import sound.SoundTrack
import math.Color
import math.Geometry
import geom.Vector2
import event.EventBus
import color.ColorTransform
import graphics.Easing
import landscapecontext.LandscapeColor
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

class WinterFishingScene : GrandpaActivity("grandpa_winter_fishing"), EventBus.EventListener<EventBus.ActorEvent> {

    /**
     * Set by the first interaction request from a FishingBehavior and not cleared here. From then
     * on, every think that finds the sleep flag keeps him asleep.
     */
    private var interactionRequested = false
    private lateinit var soundFloat: SoundTrack
    private lateinit var soundFishBucket: SoundTrack
    private lateinit var soundDrinkingCola: SoundTrack
    private lateinit var soundCan: SoundTrack
    /**
     * Empty until the first success. ActionAnimation.start writes it, and onTick reads it to
     * decide on the gold glow.
     */
    private var caughtFish = ""

    /**
     * The activity is only offered while the season id is "winter".
     */
    override fun canStart(): Boolean = context.state.season.getId() == "winter"

    override fun canUseBaseAnim(baseAnim: String): Boolean = false

    override fun getBlendDuration(cur: String, next: String): Float {
        // These clips cut in with no crossfade. Every other pair uses the base blend.
        if (listOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola").contains(next)) return 0f
        return super.getBlendDuration(cur, next)
    }

    override fun onThinkStart() {
        // Once more than 180 seconds have passed, the finish, a short delay, an idle step and the
        // walk home are queued, and no random step is chosen.
        if (elapsedSeconds > 180) {
            eventBus.remove("fishing")
            add(ActionAnimation("winter_fishing/finish"))
            add(DelayAction(2))
            add(IdleAction())
            add(GrandpaActor.HomeInTask(grandpa))
            add(EndAction())
            return
        }
        // While the sleep flag is set, a pending interaction keeps him asleep. Otherwise he stays
        // asleep with 80% chance and wakes with 20%.
        if (eventBus.hasFlag("fishing_sleep")) {
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                add(SleepAnimation())
                return
            }
            // Waking clears the flag and queues the wake clip. The code then falls through, so the
            // same think also picks the next step.
            eventBus.remove("fishing_sleep")
            addPlayAnimation("winter_fishing/sleep/finish")
        }
        // The chained rolls give these odds: idle 0.5, fall asleep 0.5·0.3 = 0.15, fail
        // 0.5·0.7·0.3 = 0.105 (cola 0.0315, other junk 0.0735), success 0.5·0.7·0.7 = 0.245.
        if (Random.nextFloat() < 0.5f) {
            add(ActionAnimation("winter_fishing/idle"))
            return
        }
        if (Random.nextFloat() < 0.3f) {
            eventBus.post(ScriptSpineActor.AppearTask("fishing_sleep"))
            addPlayAnimation("winter_fishing/sleep/start")
            return
        }
        if (Random.nextFloat() < 0.3f) {
            if (Random.nextFloat() < 0.3f) {
                add(FailAnimation("winter_fishing/fail_cola"))
            } else {
                add(FailAnimation("winter_fishing/fail"))
            }
        } else {
            add(ActionAnimation("winter_fishing/success"))
        }
    }

    override fun onInit() {
        super.onInit()
        // The bucket actor starts hidden and loads asynchronously. It is added to the container
        // only if the landscape has not been disposed by the time loading finishes.
        val bucket = SpineActor(landscapeView)
        bucket.visible = false
        bucket.name = "bucket"
        bucket.assetName = "grandpa"
        bucket.atlasName = "grandpa"
        bucket.skeletonFiles = arrayOf("bucket.skel")
        bucket.defaultAnim = "animation"
        bucket.scale = 1f
        bucket.loadAsync {
            if (!landscape.isDisposed()) {
                actorContainer.addChild(bucket)
            }
        }
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        // checkNotNull throws if the event has no sender. Requests from any other sender type are
        // ignored.
        if (event.name == "interaction_request" && checkNotNull(event.sender) is FishingBehavior) {
            interactionRequested = true
            // A request is only valid while he sleeps; without the sleep flag, check throws
            // IllegalStateException.
            check(eventBus.hasFlag("fishing_sleep"))
            // Answers the requester with an "interaction_response" that carries this activity and
            // the value 1.
            eventBus.post(EventBus.ActorEvent("interaction_response", this, 1))
        }
    }

    override fun onDispose() {
        // Relies on onStart having assigned all four lateinit tracks; reading one before that
        // throws.
        soundFloat.dispose()
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
    }

    override fun onBeforeStep(transition: Transition) {
        // Clears the garbage, fish and glare attachments before every step, so an item shown by
        // one clip does not carry into the next.
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onBeforeStep(transition)
    }

    override fun onEnter() {
        eventBus.addListener("interaction_request", this)
    }

    override fun doFinish() {
        eventBus.removeListener(this)
    }

    override fun onStart() {
        // Preloaded once and reused by every catch and fail. The twitch loop and some fail sounds
        // are created per use instead.
        soundFloat = SoundTrack("village/float.ogg").also { it.preload() }
        soundFishBucket = SoundTrack("village/fish_bucket.ogg").also { it.preload() }
        soundDrinkingCola = SoundTrack("village/drinking_cola.ogg").also { it.preload() }
        soundCan = SoundTrack("village/can.ogg").also { it.preload() }
        eventBus.post(ScriptSpineActor.AppearTask("fishing"))
        // With flag 1 he appears already at the fishing spot. Otherwise he picks up the bucket at
        // the start point and walks out.
        if (hasFlag(1)) {
            spawn(40)
            setDirection(1)
        } else {
            human.addCarryItem(2, 2, "bucket", null, 0f, 1f, Vector2(0f, -40f))
            actor.placeAtStart()
            // He carries it out of the house to the ice.
            prepareWalk()
            add(DelayAction(40))
            add(DelayTask(1 * 1000L))
            add(ActionAnimation("winter_fishing/start"))
            add(ActionAnimation("winter_fishing/drill_hole"))
            add(ActionAnimation("winter_fishing/start_2"))
        }
    }

    /**
     * Plays one clip once on track 0. start sets up attachments and sounds, and onTick waits for
     * the track before the step ends.
     */
    inner class ActionAnimation(private val animationName: String) : Transition() {
        private val label: String = "action($animationName)"

        override fun onTick(dt: Float) {
            if (animationName == "winter_fishing/success" && caughtFish == "gold_fish") {
                // Animation frame positions at 30 fps
                val bucketTime = 185 / 30f
                // Throws if track 0 has no entry, which cannot happen after start set it.
                val entry = checkNotNull(actor.tracks[0])
                val trackTime = entry.trackTime
                // Rises from frame 64 (about 2.13 s) and falls back by frame 213 (7.1 s) of the
                // track time.
                val progress = Geometry.fadeInOut(64 / 30f, 213 / 30f, entry.trackTime)
                val fade = Easing.pulse(elapsedSeconds, 60f, 0.5f)
                val fishColor = ColorTransform.fromTransform(spineObject.requestColorTransform())
                LandscapeColor.apply(context, fishColor, actor.distanceMeters, "light")
                val fishTint = ColorTransform.multiply(fishColor, Color(1f, 1f, 1f, fade))
                // The fish and its glare get the pulsing tint only before about 6.17 s (frame
                // 185). After that the fish is in the bucket and keeps its own colour.
                if (trackTime < bucketTime) {
                    val glareTint = ColorTransform.multiply(fishTint, Color(1f, 1f, 1f, 0.75f))
                    spineObject.setSlotColorTransform("fish", fishTint, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", glareTint, true)
                }
                // Golden glow cast by the fish onto the ground
                val groundColor = spineObject.requestColorTransform()
                val goldTint = Color(1f, 0.9f, 0.3f, fade * progress * 0.5f)
                LandscapeColor.apply(context, groundColor, actor.distanceMeters, "ground")
                // The gold is added scaled by its alpha. With fade 1 and progress 1 the alpha is
                // 0.5, which adds 0.5, 0.45 and 0.15 to red, green and blue.
                groundColor[0] += goldTint.rgba[0] * goldTint.rgba[3]
                groundColor[1] += goldTint.rgba[1] * goldTint.rgba[3]
                groundColor[2] += goldTint.rgba[2] * goldTint.rgba[3]
                spineObject.applyColorTransform()
            }
            // Once the finish clip ends on track 0, grandpa carries the bucket again.
            simpleStateUpdateWaitTrack(0, dt) {
                if (animationName == "winter_fishing/finish") {
                    human.addCarryItem(2, 2, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }

        override fun describe(): String = label

        /**
         * Sets a non-looping clip on track 0 and fails fast if no entry is returned.
         */
        override fun start() {
            val currentEntry = checkNotNull(
                trackController.setAnimation(0, animationName, false)
            )
            if (animationName == "winter_fishing/start") {
                human.dropItem("bucket")
            } else if (animationName == "winter_fishing/success") {
                // A new fish is drawn on every success. This value also decides whether the glow
                // in onTick runs.
                caughtFish = FishingScene.fishItems.random(Random)
                val fishTwitch = SoundTrack("village/fish_twitch_loop.ogg").also { it.preload() }
                // Only named events (type 5, EVENT) trigger sounds. The twitch loop is loaded for each
                // success.
                currentEntry.setListener { _, eventType, _, name ->
                    if (eventType == SpineTrackEntry.EVENT) {
                        when (name) {
                            "water_catch" -> soundHelper.playSound(soundFloat, volume = 2f)
                            "snd" -> soundHelper.playSound(fishTwitch, volume = 2f)
                            "bucket" -> soundHelper.playSound(soundFishBucket, volume = 4f)
                        }
                    }
                    // This catch's twitch sound is let go as its clip ends (type 2, END).
                    if (eventType == SpineTrackEntry.END) fishTwitch.dispose()
                }
                // The drawn fish name is used directly as the attachment for the "fish" slot.
                spineObject.setAttachment("fish", caughtFish)
                // Only the last entry of fishItems gets the extra glare attachment.
                if (caughtFish == FishingScene.fishItems.last()) {
                    spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                }
            }
        }
    }

    /**
     * Lets IdleTask start the clip, then shows a junk item and hooks up sounds.
     */
    inner class FailAnimation(private val animationName: String) : IdleTask(animationName) {
        private val trackName: String = "fishingFail"

        override fun describe(): String = trackName

        override fun start() {
            super.start()
            // The cola clip always shows "cola"; the plain fail draws a random junk item.
            val garbage = if (animationName == "winter_fishing/fail_cola") {
                "cola"
            } else {
                FishingScene.junkItems.random(Random)
            }
            spineObject.setAttachment("garbage", garbage)
            // The listener is attached after super.start(), and only if there is a current entry.
            currentEntry()?.setListener { _, eventType, _, eventName ->
                if (eventType == SpineTrackEntry.EVENT) {
                    when (eventName) {
                        "drinking_cola" -> soundHelper.playSound(SoundTrack("village/drinking_cola.ogg"), volume = 2f)
                        "throw" -> soundHelper.playSound(SoundTrack("village/eeh.ogg"), volume = 1f)
                        "water_catch" -> soundHelper.playSound(soundFloat, volume = 2f)
                    }
                }
                // The can sound plays as the clip ends (event type 2, END), but only when the
                // garbage is "banka" or "cola".
                if (eventType == SpineTrackEntry.END && (garbage == "banka" || garbage == "cola")) {
                    soundHelper.playSound(soundCan, volume = 1f)
                }
            }
        }
    }

    inner class SleepAnimation : IdleTask("winter_fishing/sleep/default") {
        private val animationName: String = "winter_fishing/sleep/default"

        override fun describe(): String = animationName

        override fun start() {
            // The snore sound is requested before the idle clip begins.
            soundHelper.loadSound("snore.ogg")
            super.start()
        }
    }

    companion object
}
