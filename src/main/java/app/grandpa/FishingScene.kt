package app.grandpa

import util.DebugFlags
import event.EventBus
import sound.SoundTrack
import math.Color
import math.Geometry
import color.ColorTransform
import color.createColorTransform
import graphics.Easing
import landscapecontext.LandscapeColor
import animation.transition.ActorMove
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask
import animation.transition.Transition
import village.cat.FishingBehavior
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Fishing outing for the grandpa actor. onStart loads sounds and queues the walk-in and first
 * action, think picks each next action at random until 180 seconds have passed, and
 * onEnter/onDispose attach and detach the listener for interaction requests. Event-bus flags
 * ("fishing", "fishing_sleep", "fishing_success") are posted while each state lasts and removed
 * when it ends.
 */
class FishingScene : DoorController("grandpa_fishing"), EventBus.EventListener<EventBus.ActorEvent> {
    /**
     * These four sounds are created and preloaded in onStart and disposed in doFinish, so touching
     * them before onStart throws an uninitialized-property error.
     */
    private lateinit var soundFloat: SoundTrack
    private lateinit var soundFishBucket: SoundTrack
    private lateinit var soundDrinkingCola: SoundTrack
    private lateinit var soundCan: SoundTrack

    private var fishAlpha: Float = 1f
    private var garbageAlpha: Float = 1f
    /**
     * Filled by FishingSuccessAction.start; onTick checks it for "gold_fish" to pick the gold-fish
     * tinting path.
     */
    private var caughtItem: String = ""
    /**
     * When set to "goldenFish", onStart skips the walk-in and opens with a catch, and the first
     * catch is forced to be the gold fish.
     */
    var catchType: String? = null
    /**
     * Guards the forced gold fish so it happens at most once per scene instance, even if catchType
     * stays "goldenFish".
     */
    private var goldFishCaught: Boolean = false

    /**
     * Set by handleInteractionRequest. Once true, every later think that finds the sleep flag
     * queues another sleep idle instead of rolling to wake up.
     */
    private var interactionRequested = false

    /**
     * Plays "fishing_success" on track 0, picks the caught item, maps animation events to sounds
     * and, for a gold fish, drives per-frame tinting until the track is done.
     */
    inner class FishingSuccessAction : Transition() {
        private val actionName = "fishingSuccess"

        override fun start() {
            getEventBus().post(AppearTask("fishing_success"))
            val fishingAnim = checkNotNull(getTrackController().setAnimation(0, "fishing_success", false))
            // fishItems includes "gold_fish", so a plain random catch can also be gold, with a 1
            // in 4 chance.
            caughtItem = fishItems.random(Random)
            // Each catch gets its own twitch sound, and the listener disposes it when the clip's
            // END event arrives.
            val twitchSound = SoundTrack("village/fish_twitch_loop.ogg")
            twitchSound.preload()
            fishingAnim.setListener { _, eventType, _, name ->
                if (eventType == SpineTrackEntry.EVENT) {
                    when (name) {
                        "bucket" -> {
                            soundHelper.playSound(soundFishBucket, volume = 4f)
                        }

                        "snd" -> {
                            soundHelper.playSound(twitchSound, volume = 2f)
                        }

                        "float" -> {
                            soundHelper.playSound(soundFloat, volume = 2f)
                        }

                        "water_catch" -> {
                            soundHelper.playSound(soundFloat, volume = 2f)
                        }
                    }
                }
                // This catch's twitch sound is let go as its clip ends (type 2, END).
                if (eventType == SpineTrackEntry.END) twitchSound.dispose()
            }
            if (catchType == "goldenFish" && !goldFishCaught) {
                caughtItem = "gold_fish"
                goldFishCaught = true
                // Jumps the forced gold-fish clip to 110/30 ≈ 3.67 seconds in.
                fishingAnim.setTrackTime(110 / 30f)
            }
            // Set after the gold override so the attachment matches the final caughtItem.
            spineObject.setAttachment("fish", caughtItem)
            if (caughtItem == "gold_fish") {
                spineObject.setAttachment("glare", "fx_0003_glare_1")
                spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                spineObject.setAttachment("glare", "")
                spineObject.setAttachment("glare_in_bucket", "")
            }
            setFishAlpha(1f)
            setFishAlpha(-1f)
        }

        /**
         * Only a gold fish gets colour work. The times are seconds: the fish moves to the bucket
         * at 293/30 ≈ 9.77 s, and the ground glow spans 6.4 s to about 14.97 s.
         */
        override fun onTick(dt: Float) {
            if (caughtItem == "gold_fish") {
                val bucketTime = 293 / 30f
                val glowStart = 192 / 30f
                val glowEnd = 449 / 30f
                val trackEntry = checkNotNull(actor.tracks[0])
                val alpha = Easing.pulse(elapsedSeconds, 60f, 0.5f)

                // The base transform gets the landscape "light" colour for the actor's distance,
                // then is multiplied by a pulsing alpha so the fish and glare shimmer.
                val requestColorTransform = ColorTransform.fromTransform(spineObject.requestColorTransform())
                LandscapeColor.apply(
                    context,
                    requestColorTransform,
                    actor.distanceMeters,
                    "light"
                )
                val filter = Color(1f, 1f, 1f, alpha)
                val filteredColor = ColorTransform.multiply(requestColorTransform, filter)
                val trackTime = trackEntry.getTrackTime()
                // Before bucketTime the fish is shown in the air with its glare at 0.75 of the
                // pulse. The bucket slots are hidden.
                if (trackTime < bucketTime) {
                    // Leave fish in the air
                    val intensity = Color(1f, 1f, 1f, 0.75f)
                    val tinted = ColorTransform.multiply(filteredColor, intensity)
                    spineObject.setSlotColorTransform("fish", filteredColor, true)
                    spineObject.setSlotColorTransform("glare", tinted, true)
                    spineObject.setSlotColorTransform("glare_in_bucket", createColorTransform(0f))
                    spineObject.setSlotColorTransform("fish_in_bucket", createColorTransform(-1f))
                } else {
                    // Transpose fish to the bucket
                    val progress = Geometry.normalize(trackTime, bucketTime, trackEntry.getTrackDuration())
                    // The in-bucket glare fades in with progress, with its alpha factor being
                    // progress × 0.75, so it peaks at 0.75.
                    val bucketFilter = Color(1f, 1f, 1f, progress * 0.75f)
                    val tinted = ColorTransform.multiply(filteredColor, bucketFilter)
                    spineObject.setSlotColorTransform("fish_in_bucket", filteredColor, true)
                    spineObject.setSlotColorTransform("glare", createColorTransform(0f))
                    spineObject.setSlotColorTransform("glare_in_bucket", tinted, true)
                    setFishAlpha(-1f)
                }
                // light up the ground a bit
                if (!DebugFlags.lowQuality) {
                    val ratio = Geometry.fadeInOut(glowStart, glowEnd, trackTime)
                    val coloredGround = spineObject.requestColorTransform()
                    val glow = Color(1f, 0.9f, 0.3f, alpha * ratio * 0.5f)
                    LandscapeColor.apply(
                        context,
                        coloredGround,
                        actor.distanceMeters,
                        "ground"
                    )
                    // Adds the glow's RGB, weighted by its alpha, into the first three entries.
                    // For example, with alpha × ratio = 1 the glow alpha is 0.5, adding 0.5, 0.45
                    // and 0.15.
                    coloredGround[0] += glow.rgba[0] * glow.rgba[3]
                    coloredGround[1] += glow.rgba[1] * glow.rgba[3]
                    coloredGround[2] += glow.rgba[2] * glow.rgba[3]
                    spineObject.applyColorTransform()
                }
            } else {
                // For ordinary catches the glare and bucket slots are reset on every tick.
                spineObject.setSlotColorTransform("glare", createColorTransform(0f), true)
                spineObject.setSlotColorTransform("glare_in_bucket", createColorTransform(0f))
                spineObject.setSlotColorTransform("fish_in_bucket", createColorTransform(-1f))
            }
            simpleStateUpdateWaitTrack(0, dt)
        }

        override fun finish() {
            super.finish()
            // Clears the flag posted in start, so the success state is visible on the bus only
            // while this action runs.
            getEventBus().remove("fishing_success")
        }

        override fun describe(): String {
            return actionName
        }
    }

    /**
     * Plays the given fail clip and shows one piece of rubbish in both garbage slots, with sounds
     * tied to the clip's events.
     */
    inner class FishingFailAction(name: String) : IdleTask(name) {
        private val actionName = "fishingFail"
        private val animationName = name

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            super.start()
            // The cola variant always shows "cola". Otherwise a random junk item is drawn, which
            // can also be "cola".
            val rubbishAttachment = if (animationName == "fishing_fail_cola") {
                "cola"
            } else {
                junkItems.random(Random)
            }
            for (slot in garbageItems) {
                spineObject.setAttachment(slot, rubbishAttachment)
            }
            setGarbageAlpha(1f)
            setGarbageAlpha(-1f)
            val entry = currentEntry()
            entry?.setListener { _, eventType, _, eventName ->
                if (eventType == SpineTrackEntry.EVENT) {
                    when (eventName) {
                        "throw" -> {
                            soundHelper.playSound(SoundTrack("village/eeh.ogg"), volume = 1f)
                        }

                        "ground_touch" -> {
                            // Only "banka" and "cola" make the can sound when they land, so "boot"
                            // lands silently.
                            if (rubbishAttachment == "banka" || rubbishAttachment == "cola") {
                                soundHelper.playSound(soundCan, volume = 1f)
                            }
                        }

                        "float" -> {
                            soundHelper.playSound(soundFloat, volume = 2f)
                        }

                        "water_catch" -> {
                            soundHelper.playSound(soundFloat, volume = 2f)
                        }

                        "drinking_cola" -> {
                            soundHelper.playSound(soundDrinkingCola, volume = 2f)
                        }
                    }
                }
            }
        }
    }


    /**
     * Casting-out clip played facing direction 2. Its only sound hook is the "float" event.
     */
    inner class FishingStartAction : IdleTask("fishing_start") {
        private val actionName = "startFishing"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            setDirection(2)
            onEntry {
                it.setListener { _, eventType, _, name ->
                    if (eventType == SpineTrackEntry.EVENT && name == "float") {
                        soundHelper.playSound(soundFloat, volume = 2f)
                    }
                }
            }
            super.start()
        }
    }

    /**
     * Reeling-in clip. The actor faces direction 2 while it plays, and the callback turns it to
     * direction 1 for the walk home.
     */
    inner class FishingFinishAction : IdleTask("fishing_finish") {
        private val actionName = "stopFishing"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            setDirection(2)
            super.start()
        }

        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt) {
                setDirection(1)
            }
        }

    }

    inner class FishingSleepIdleAction : IdleTask("fishing_sleep_idle") {
        private val actionName = "fishing_sleep_idle"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            // Loads the snore sound each time a sleep idle starts.
            soundHelper.loadSound("snore.ogg")
            super.start()
        }
    }

    companion object {
        /**
         * Four entries, so a random draw gives each item a 25% chance.
         */
        val fishItems = listOf("fish_1", "fish_2", "fish_3", "gold_fish")

        val junkItems = listOf("banka", "boot", "cola")

        /**
         * Slot names that always receive the same rubbish attachment and alpha together.
         */
        private val garbageItems = listOf("garbage", "garbage2")
    }

    /**
     * Called only from think. It clears the sleep flag and queues the wake-up clip.
     */
    private fun wakeUp() {
        getEventBus().remove("fishing_sleep")
        addPlayAnimation("fishing_sleep_end")
    }

    private fun startSleeping() {
        // The posted flag is what think checks on later calls to keep sleeping or wake up.
        getEventBus().post(AppearTask("fishing_sleep"))

        addPlayAnimation("fishing_sleep_start")
    }

    private fun setFishAlpha(alpha: Float) {
        fishAlpha = alpha
        // Stores the alpha and writes it into the fourth entry of the "fish" slot transform.
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
    }

    private fun setGarbageAlpha(alpha: Float) {
        garbageAlpha = alpha
        for (garbageItem in garbageItems) {
            spineObject.setSlotColorTransform(garbageItem, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        }
    }

    /**
     * Queue order: reel in, move to point 2, idle, run the enter task, then end the scene.
     */
    private fun queueWayHome() {
        add(FishingFinishAction())
        add(ActorMove(2, ActorMove.MoveMode.MOVE))
        add(IdleAction())
        add(createEnterTask())
        add(EndAction())
    }

    /**
     * Starting to fish and walking off after finishing blend over 0.9 s. "fishing_fail" cuts in
     * with no blend. "fishing_fail_cola" matches none of these and uses the default.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        if (next == "fishing_fail") {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * Clears the fish, garbage and glare visuals before every step so a previous catch does not
     * carry into the next clip.
     */
    override fun onBeforeStep(transition: Transition) {
        setFishAlpha(0f)
        setGarbageAlpha(0f)
        spineObject.setAttachment("glare", "")
        spineObject.setAttachment("glare_in_bucket", "")
        super.onBeforeStep(transition)
    }

    override fun canUseBaseAnim(baseAnim: String): Boolean = true

    /**
     * The scene cannot start in winter.
     */
    override fun canStart(): Boolean = context.state.season.getId() != "winter"


    override fun onStart() {
        soundFloat = SoundTrack("village/float.ogg").also { it.preload() }
        soundFishBucket = SoundTrack("village/fish_bucket.ogg").also { it.preload() }
        soundDrinkingCola = SoundTrack("village/drinking_cola.ogg").also { it.preload() }
        soundCan = SoundTrack("village/can.ogg").also { it.preload() }
        grandpa.setDirection(2)
        grandpa.setSkeleton("fisherman")
        getEventBus().post(AppearTask("fishing"))
        // Without flag 1 and without a golden-fish catch, the actor spawns at 2 and walks via 3 to
        // 18. Otherwise it appears directly at 18.
        if (!hasFlag(1) && catchType != "goldenFish") {
            spawn(2)
            add(ActorMove(3, ActorMove.MoveMode.MOVE))
            add(ActorMove(18, ActorMove.MoveMode.MOVE))
        } else {
            spawn(18)
        }
        if (catchType == "goldenFish") {
            add(FishingSuccessAction())
        } else {
            add(FishingStartAction())
        }
    }

    override fun think() {
        // After 180 s of scene time the "fishing" flag is dropped and the walk home is queued
        // instead of another action.
        if (elapsedSeconds > 180f) {
            getEventBus().remove("fishing")
            queueWayHome()
            return
        }

        if (getEventBus().hasFlag("fishing_sleep")) {
            // While asleep, each think keeps sleeping with 80% chance, or always after an
            // interaction request. Otherwise it wakes and falls through, so a new action is queued
            // in the same call.
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                add(FishingSleepIdleAction())
                return
            }

            wakeUp()
        }

        when {
            // Each branch draws a fresh number, so the overall odds are: idle 50%, sleep 0.5 × 0.3
            // = 15%, fail 0.5 × 0.7 × 0.3 = 10.5%, and catch 24.5%. Within a fail, the cola
            // variant is 30%.
            Random.nextFloat() < 0.5f -> add(IdleTask("fishing_idle"))
            Random.nextFloat() < 0.3f -> startSleeping()
            Random.nextFloat() < 0.3f -> {
                add(
                    FishingFailAction(if (Random.nextFloat() < 0.3f) "fishing_fail_cola" else "fishing_fail")
                )
            }

            else -> add(FishingSuccessAction())
        }
    }

    override fun doFinish() {
        // Restores the default skeleton and releases the four sounds preloaded in onStart.
        grandpa.setSkeleton(null)
        soundFloat.dispose()
        soundDrinkingCola.dispose()
        soundFishBucket.dispose()
        soundCan.dispose()
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        handleInteractionRequest(event)
    }

    override fun onEnter() {
        // Paired with onDispose, which removes this listener.
        getEventBus().addListener("interaction_request", this)
    }

    override fun onDispose() {
        getEventBus().removeListener(this)
    }

    /**
     * Handles only "interaction_request" events sent by a FishingBehavior. A null sender throws.
     * If the actor is asleep, it answers with "interaction_response" carrying this scene and 1. If
     * awake, it throws IllegalStateException, so senders must only ask while the sleep flag is
     * set.
     */
    fun handleInteractionRequest(event: EventBus.ActorEvent) {
        val type = event.name
        if (type == "interaction_request") {
            val sender = event.sender ?: throw IllegalStateException("Required value was null.")
            if (sender is FishingBehavior) {
                interactionRequested = true
                if (getEventBus().hasFlag("fishing_sleep")) {
                    getEventBus().post(
                        EventBus.ActorEvent(
                            "interaction_response",
                            this,
                            1
                        )
                    )
                    return
                }
                throw IllegalStateException("Check failed.")
            }
        }
    }
}
