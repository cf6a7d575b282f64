/*
 * Runs grandpa's seated bench routine, with variant picking sleep and idle, guitar, balalaika or
 * reading. onEnter queues a sit and the variant's start clip, subscribes to bus events and
 * grandma's approach, and posts a sticky "grandpa_bench" event. Each think call queues another
 * batch of clips for the variant until the time limit latches timeUp; after that it queues the
 * finish clip, getting up and the walk home. The Transition subclasses set one clip on track 0 and
 * tick it through simpleStateUpdateWaitTrack, and PlayAnimAction also starts and stops the looped
 * music kept in music. Bus events and approaches can cut a sleep short through wakeUp, and cat or
 * dog interaction requests are answered from isSleeping and isFreeToSit.
 */
package app.grandpa

import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask
import animation.transition.Transition
import script.ActorScript
import app.dog.HumanInteractionScript
import event.EventBus
import event.EventBus.ActorEvent
import geom.Vector2
import text.IndexedNames
import util.RandomUtil
import app.script.CharacterId
import app.script.LevelActorBase
import app.script.Target
import app.script.ApproachData
import sound.SoundTrack
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor
import spine.actor.AnimParams
import village.action.VillageHumanActor

/**
 * Seated grandpa activity. variant picks the routine: 0 sleep and idle, 1 guitar, 2 balalaika, 3
 * reading. Other values get no start or finish clip and queue nothing in think.
 */
class GrandpaBench(private val variant: Int) : GrandpaActivity("grandpa_bench"), EventBus.EventListener<EventBus.ActorEvent> {

    /**
     * Looped track loaded by the first guitar or balalaika loop clip and panned in onUpdate. It is
     * stopped by a finish clip or onDispose but never set back to null, so later loop clips in the
     * same activity do not load it again.
     */
    private var music: SoundTrack? = null

    /**
     * Built on first use by getPlayTarget, so its init reads arena and actor at that point rather
     * than while this activity is constructed.
     */
    private val benchSeat by lazy {
        FeedBehavior()
    }



    /**
     * Repeating the sit clip blends over 0.1 s, and any clip cuts straight to the apple idle with
     * no blend; every other pair uses the base rule.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        if (next == "bench/bench_idle_apple") return 0f
        return super.getBlendDuration(cur, next)
    }






    /**
     * Latched by think once elapsedSeconds passes the variant's limit and never cleared; it also
     * makes isFreeToSit false.
     */
    private var timeUp = false

    /**
     * Starts true; BookFearAction clears it when the fear clip starts and sets it again once the
     * book falls, so "book_fall" is posted at most once per fear clip.
     */
    private var bookFallen = true

    /**
     * Reports movement whenever the script queue is active, even while he only sits and plays
     * clips.
     */
    override fun isMoving(): Boolean {
        return scriptQueue.isActive()
    }

    override fun getPlayTarget(): Target? {
        return benchSeat
    }

    /**
     * Names in stillAnims are accepted before the base check runs, so they are allowed whatever
     * the base rule says.
     */
    override fun canUseBaseAnim(baseAnim: String): Boolean {
        if (stillAnims.contains(baseAnim)) return true

        return super.canUseBaseAnim(baseAnim)
    }


    override fun think() {
        // The balalaika routine ends after 30 s and every other variant after 180 s. For example,
        // with variant 2 and elapsedSeconds at 31, timeUp latches and the leave sequence below is
        // queued.
        val maxLen = if (variant == 2) 30f else 180f

        if (elapsedSeconds > maxLen) timeUp = true

        if (timeUp) {
            when (variant) {
                0 -> add(PlayAnimAction("bench/bench_sleep_finish"))
                1 -> add(PlayAnimAction("guitar/guitar_finish"))
                2 -> add(PlayAnimAction("balalayika/balalayka_finish"))
                3 -> add(PlayAnimAction("reading/book_finish"))

            }

            add(GetUpAction())
            add(DelayAction(2))
            add(IdleAction())
            add(GrandpaActor.HomeInTask(grandpa))
            add(EndAction())
            return
        }

        when (variant) {
            0 -> {
                // Variant 0 runs the sleep routine 20% of the time. Otherwise it plays a random
                // seated idle with chance 0.8 × 0.8 = 64% and the apple idle with chance 16%.
                val x = Random.nextFloat()
                if (x < 0.2f) {
                    playSleepRoutine()
                } else {
                    val anim = if (Random.nextFloat() < 0.8f) RandomUtil.pick(idleAnims) else "bench/bench_idle_apple"
                    add(PlayAnimAction(anim))
                }
            }

            1 -> {
                val anim = if (Random.nextFloat() < .5) "guitar/guitar" else "guitar/guitar2"
                // 0..n runs n + 1 times, so n = 2 plays the chosen guitar clip three times in a
                // row.
                val n = RandomUtil.randomInt(2, 5)
                for (i in 0..n) {
                    add(PlayAnimAction(anim))
                }
            }
            2 -> {
                val n = RandomUtil.randomInt(2, 5)
                for (i in 0..n) {
                    add(PlayAnimAction("balalayika/balalayka"))
                }
            }
            3 -> {
                // Each pass plays the book idle and a page turn, then rolls 0 to 15. A 0 (1 in 16)
                // adds a fear reaction, 1 or 2 add surprise, 3 or 4 add another leaf-through clip,
                // and 5 to 15 add nothing.
                val n = RandomUtil.randomInt(7, 10)
                for (i in 0..n) {
                    add(PlayAnimAction("reading/book_idle"))
                    add(BookLeafAction())
                    when (randomSource.nextInt(16)) {
                        0 -> add(BookFearAction())
                        1, 2 -> add(BookSurpriseAction())
                        3, 4 -> add(PlayAnimAction("reading/leaf_through"))
                    }
                }
            }
        }
    }


    /**
     * A null target throws here. Only an approach by grandma is acted on, and only a sleeping
     * grandpa reacts to it.
     */
    override fun onApproach(data: ApproachData) {
        val target = checkNotNull(data.target)
        when (target.name) {
            "grandma" -> {
                wakeUp(target)
            }
        }
    }

    /**
     * Events go by name. Tractor appear and disappear move his head; dog bark and road warning try
     * to wake him with the sender as head target; interaction requests get a 0 or 1 reply.
     */
    override fun onEvent(event: EventBus.ActorEvent) {
        when (event.name) {
            "appear" -> {
                val sender = checkNotNull(event.sender)
                if (sender.actor.name == "tractor") {
                    human.setHeadVariation(VillageHumanActor.HeadMode.TARGET, sender.actor)
                }
            }
            "disappear" -> {
                val sender = checkNotNull(event.sender)
                if (sender.actor.name == "tractor") {
                    // Resets the head only if he is still looking at this tractor, so a newer head
                    // target is kept.
                    if (human.headTarget == sender.actor) {
                        human.setHeadVariation(VillageHumanActor.HeadMode.RANDOM)
                    }
                }
            }
            "dog_bark",
            "beware_road" -> {
                wakeUp(checkNotNull(event.sender?.actor))
            }
            "interaction_request" -> {
                val sender = checkNotNull(event.sender)
                if (sender.actor == arena.cat) {
                    // The cat gets 1 only when it is loaded and grandpa is in the sleep start clip
                    // or a sleep repeat. A request from any sender other than the cat or a dog
                    // script for grandpa gets no reply.
                    eventBus.post(ActorEvent("interaction_response", this, if (arena.cat.isLoaded && isSleeping) 1 else 0))
                } else if (sender.actor == arena.dog && sender is HumanInteractionScript && sender.human == CharacterId.GRANDPA) {
                    eventBus.post(ActorEvent("interaction_response", this, if (isFreeToSit) 1 else 0))
                }
            }


        }
    }

    /**
     * Stops the music first, then removes both sticky events this activity may have posted, and
     * unsubscribes.
     */
    override fun onDispose() {
        this.music?.stop()
        super.onDispose()
        eventBus.remove("music_play")
        eventBus.remove("grandpa_bench")
        eventBus.removeListener(this)
    }

    override fun onEnter() {
        direction = 1

        // With flag 1 set, no sit or start clip is queued, but the listeners, approach data and
        // sticky post below still happen. Variant 0 has no start clip.
        if (!hasFlag(1)) {
            add(SitAction())

            when (variant) {
                1-> add(PlayAnimAction("guitar/guitar_start"))
                2-> add(PlayAnimAction("balalayika/balalayka_start"))
                3-> add(PlayAnimAction("reading/book_start"))
            }


        }

        eventBus.addListener("appear", this)
        eventBus.addListener("disappear", this)
        eventBus.addListener("dog_bark", this)
        eventBus.addListener("beware_road", this)
        eventBus.addListener("interaction_request", this)

        addApproachData(ApproachData("grandma", distance = 100f))

        eventBus.post(ActorEvent("grandpa_bench", this, sticky = true))
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)
        // Re-applies pan and volume to the loop each frame while it exists, with the same 2f
        // passed when it was loaded.
        music?.let { soundHelper.applyPanVolume(it, 2f) }
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        if (walkAnim == "bench/bench_sit") {
            // The sit clip turns through the rotation clip going forward, and through none
            // otherwise.
            return if (!forward) null else "rotation/0"
        }

        return super.resolveWalkAnim(walkAnim, forward)
    }

    private fun wakeUp(sender: Actor) {
        // Only reacts while the sleep-start or sleep clip is playing on track 0. clear() drops
        // the rest of the sleep routine before the wake-up clips are queued.
        if (actor.trackAnims[0] in listOf("bench/bench_sleep_start", "bench/bench_sleep")) {
            // Turns his head to whoever woke him, with 8000 passed as the duration.
            human.setHeadVariation(VillageHumanActor.HeadMode.TARGET, sender, 8000)
            scriptControllerInstance.clear()
            add(PlayAnimAction("bench/bench_sleep_finish"))
            add(PlayAnimAction(idleAnims[0]))
            add(PlayAnimAction(idleAnims[0]))
            add(PlayAnimAction(idleAnims[0]))
        }
    }

    /**
     * Plays one named clip on track 0 with no mix. Start clips post a sticky "music_play", loop
     * clips load the matching music once, and finish clips remove that event and stop the music.
     */
    inner class PlayAnimAction(val actionName: String) : Transition() {

        override fun describe() = "action(${actionName})"

        override fun start() {

            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventBus.post(ActorEvent("music_play", this@GrandpaBench, sticky = true))
            }

            if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                music = soundHelper.loadVillageSound("village_guitar_loop.ogg", true, 2f)
            } else if(music == null && actionName == "balalayika/balalayka") {
                music = soundHelper.loadVillageSound("balalaika.ogg", true, 2f)
            } else if(actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish"){
                eventBus.remove("music_play")
                music?.stop()
            }

            trackController.setAnimation(0, AnimParams(actionName, false, mixDuration = 0f))
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
        }
    }

    /**
     * One repeat of the sleep idle, with snore.ogg requested from soundHelper each time it starts.
     */
    inner class SleepAction : IdleTask("bench/bench_sleep") {

        override fun describe() = "bench/bench_sleep"

        override fun start() {
            soundHelper.loadSound("snore.ogg")
            super.start()
        }
    }

    /**
     * One of his seated idles, played while a pair scene thinks for him.
     */
    inner class IdleScript : IdleTask(RandomUtil.pick(idleAnims))

    /**
     * Queues the sleep start clip, n + 1 sleep repeats with n from randomInt(8, 12), and the sleep
     * finish clip. isSleeping and wakeUp recognise the first two stages.
     */
    private fun playSleepRoutine() {
        add(PlayAnimAction("bench/bench_sleep_start"))
        val n = RandomUtil.randomInt(8, 12)
        for (i in 0..n) {
            add(SleepAction())
        }
        add(PlayAnimAction("bench/bench_sleep_finish"))
    }

    /**
     * True during the sleep start clip and every SleepAction, and false once the finish clip or
     * anything else is the current step.
     */
    private val isSleeping get() = when (val stage = scriptControllerInstance.currentStep) {
        is PlayAnimAction -> stage.actionName == "bench/bench_sleep_start"
        is SleepAction -> true
        else -> false
    }

    /**
     * Only the sleep and idle variant can take the dog's interaction, and only before time is up
     * and while tags is empty.
     */
    private val isFreeToSit get() = variant == 0 && !timeUp && tags.isEmpty()

    /**
     * Behavior target at node 34, at grandpa's seat and 65 deep. Its view is this activity.
     */
    private inner class FeedBehavior : LevelActorBase() {
        init {
            nodeId = 34
            setOffsets(Vector2(arena.benchController.getOffset(actor), 65f))
            direction = 1
        }

        override fun createScript(): ActorScript {
            // Hands back the enclosing activity, so the target runs this same script rather than a
            // new one.
            return this@GrandpaBench
        }
    }

    inner class BookFearAction : Transition() {

        override fun describe() = "bookFear"

        override fun start() {
            bookFallen = false
            trackController.setAnimation(0, "reading/reaction_fear", false)
        }

        override fun onTick(deltaTime: Float) {
            val entry = actor.tracks[0]
            // frame 121 at 30 fps
            if (!bookFallen && entry != null && entry.trackTime >= 121 / 30f) {
                // The trigger point 121 / 30 is about 4.03 s into the fear clip.
                bookFallen = true
                eventBus.post(ActorEvent("book_fall", this@GrandpaBench))
            }
            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
            // Each tick sets worldZ to one above the second coordinate of the current node's
            // position.
            actor.worldZ = nav.getNode(currentPointId).position.data[1] + 1f
        }

    }

    inner class BookLeafAction : Transition() {

        override fun describe() = "bookLeafThrough"

        override fun start() {
            // The pick is from a single name, so the page sound is always leaf_through1, scheduled
            // with a delay of 1200.
            val sound = RandomUtil.pick(arrayOf("leaf_through1"))
            soundHelper.scheduleVillageSound(1200, "$sound.ogg")

            trackController.setAnimation(0, "reading/leaf_through", false)
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
        }

    }

    inner class BookSurpriseAction : Transition() {

        override fun describe() = "bookSurprise"

        override fun start() {

            // Picks one of two voice lines at random for each surprise reaction.
            val sound = RandomUtil.pick(arrayOf("nu_i_nu", "yo_mayo"))
            soundHelper.loadSound("ru/$sound.ogg")

            trackController.setAnimation(0, "reading/reaction_surprise", false)
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
        }

    }

    inner class GetUpAction : Transition() {

        override fun describe() = "getup"

        override fun start() {
            // Plays the same sit clip that SitAction uses, but through AnimParams with the extra
            // flags passed.
            trackController.setAnimation(0, AnimParams("bench/bench_sit", false, false, true))
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
        }

    }

    inner class SitAction : Transition() {

        override fun describe() = "sit"

        override fun start() {
            trackController.setAnimation(0, "bench/bench_sit", false)
        }

        override fun onTick(deltaTime: Float) {
            simpleStateUpdateWaitTrack(0, deltaTime)
            advance(deltaTime)
        }

    }

    companion object {
        /**
         * seatedAnims reads indexes 0 to 2 of this list, and wakeUp plays index 0.
         */
        private val idleAnims = IndexedNames.generate("bench/idle_", 3, 1)
        private val sleepReactionAnims = arrayOf(
                "bench/bench_sleep_reaction",
                "bench/bench_sleep_reaction2",
                "bench/bench_sleep_reaction3",
                "bench/bench_sleep_reaction4"
        )

        private val seatedAnims = arrayOf(
                "bench/bench_sit",
                idleAnims[0],
                idleAnims[1],
                idleAnims[2],
                "bench/bench_idle_apple",
                "bench/bench_idle_feed_chicken",
                "bench/bench_sleep",
                "balalayika/balalayka",
                "guitar/guitar",
                "guitar/guitar2",
                "reading/book_idle",
                "reading/reaction_fear",
                "reading/reaction_surprise"
        )

        /**
         * Seven single names plus all four sleep reactions; canUseBaseAnim accepts every entry.
         */
        private val stillAnims = ArrayList<String>(8).apply {
            add("bench/bench_sleep_start")
            add("bench/bench_sleep_finish")
            add("bench/bench_sleep")
            add("reading/book_idle")
            add("reading/reaction_fear")
            add("reading/reaction_surprise")
            add("reading/reaction_thought")
            addAll(sleepReactionAnims)
        }.toTypedArray()
        fun sleepAnims() = sleepReactionAnims
    }
}
