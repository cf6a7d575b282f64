/*
 * Drives the grandpa villager: a VillageHumanActor that loads two Spine skeletons, registers sound
 * and action events on their animations, and picks skins from season, culture and holiday state.
 * Scripts reach him through runScript or runActivity. playScript, playWaitScript and start wait
 * for loadAsync before running anything. A GrandpaWander is what start, cancelExit and finished
 * door scenes fall back to. A shared MoodModel, updated on each onRefresh, selects the door scene
 * in startMoodScript and the home-out animations in createAnimTrack, while HomeInTask walks him
 * back into the house, optionally with a pig or grandma scene at the door.
 */
package app.grandpa

import math.Geometry
import geom.Vector2
import util.RandomUtil
import text.IndexedNames
import util.DebugFlags
import util.DirectionMath
import color.createColorTransform
import landscape.LandscapeView
import context.CultureController.Culture
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.scene.MoodModel
import app.scene.SceneNames.INSTANCE as SceneNames
import app.script.ScriptSpineActor
import village.action.ActorUtil
import village.action.VillageHumanActor
import pig.Pig
import spine.actor.SpineActor
import animation.transition.IdleTask
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.max
import kotlin.random.Random

class GrandpaActor(landscapeView: LandscapeView) : VillageHumanActor(landscapeView) {
    /**
     * Position in getCycleSkins' list; onTap advances it before use and wraps it with modulo.
     */
    private var skinIndex = 0
    /**
     * These three values back easeStart, easeMin and easeMax; getAnimDuration feeds easeMin and
     * easeMax into Geometry.lineValue for walk-end timing.
     */
    private val easeInStart = 80f / 600
    /**
     * Shared by onRefresh (update), startMoodScript (scene choice and value change),
     * createAnimTrack (home-out animation) and the testbed scene from playWaitScript.
     */
    val moodModel = MoodModel(landscapeView)
    private val easeOutStart = 0f
    private val easeOutEnd = 0.6f
    /**
     * Read only by applySkin, and only in its last branch: winter, flowering without leaves or the
     * WEST culture take precedence, and nothing is read once a base anim is already set.
     */
    var skinOverride: String? = null

    init {
        name = "grandpa"
        assetName = "grandpa"
        atlasName = "grandpa"
        // The skeletonIndexMap keys are the names passed to setSkeleton, as addFishingEvents does
        // when it switches to "fisherman" and back.
        skeletonFiles = arrayOf("grandpa.skel", "fisherman.skel")
        skeletonIndexMap = mapOf("grandpa" to 1, "fisherman" to 2)
        defaultAnim = "walk/0"
        flipState = 1
        setScale(0.78124994f)
        altAnim = "rain"
        altAnimNames = arrayOf("normal", "holiday", "american")
        // These slots are listed as tinted; addAnimationEvents also gives "hat", "hat_1" and
        // "wite" a color transform before updateColorTransform runs.
        tintedSlots = arrayOf("hat", "hat_1", "hat_3_2", "hat_anfas", "hat_back", "hat_profil")
        baseSpeed = 54.687496f
        idleDelay = 17.187498f
        turnDelay = 15.624999f
        desiredScaleX = 1.3f
        isMirrored = true
    }

    /**
     * Registers named events on animations through the current skeleton's stateData, then sets up
     * the skin, slot colors and actor trace. Events are added per animation and position, so
     * several calls on one animation add several events, as "apple/shake_apple_tree" gets one at
     * each of 16, 39, 62 and 82.
     */
    override fun addAnimationEvents() {
        val stateData = spine.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        stateData.addEvent("apple/shake_apple_tree", 16, "snd")
        stateData.addEvent("apple/shake_apple_tree", 39, "snd")
        stateData.addEvent("apple/shake_apple_tree", 62, "snd")
        stateData.addEvent("apple/shake_apple_tree", 82, "snd")
        stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        stateData.addEvent("dog/whistle", 15, "snd")
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        stateData.addEvent("duck/krya_krya", 30, "snd")

        addPattyCakeEvents()
        addDigEvents()
        addDigHoleEvents()
        addThrowShovelEvents()
        addHoleShovelEvents()
        addWellEvents()

        with(spine.stateData) {
            addEvent("schaman/dance", 64, "snd")
            addEvent("ski/push2", 0, "snd")
            addEvent("ski/push2", 48, "snd")
            addEvent("ski/walk2", 0, "snd")
            addEvent("ski/walk2", 25, "snd")
            addEvent("ski/walk", 0, "snd")
            addEvent("ski/walk", 25, "snd")
        }

        // Fishing comes after the grandpa-only groups because addFishingEvents switches skeletons
        // and only restores "grandpa" at its end.
        addFishingEvents()
        addWinterFishingEvents()
        addSkatingEvents()

        // addAnimationEvents sets "holiday" here; applySkin sets the skin separately from season
        // and culture.
        spine.skeleton.skin = "holiday"

        spine.setSlotColorTransform("hat", createColorTransform(0f))
        spine.setSlotColorTransform("hat_1", createColorTransform(0f))
        spine.setSlotColorTransform("wite", createColorTransform(0f))
        spine.setAttachmentColor("fx_0003_glare_1", arena.overlayColor)

        // Runs after the per-slot transforms above, so it starts from those values.
        updateColorTransform()

        // The "show_actor_trace" flag from landscape info is passed to the arena each time events
        // are set up.
        val showActorTrace = landscapeView.landscapeInfo.getBoolean("show_actor_trace")
        arena.setShowActorTrace(this, showActorTrace)
    }

    /**
     * Calls release first, lets the incoming script react through onAfterExitCall, then starts a
     * fresh wander and hands over to the script through switchTo. The callback passes the script
     * itself to onFinished when one was given.
     */
    private fun playScriptSequence(script: ScriptSpineActor, onFinished: ((ScriptSpineActor) -> Unit)?, actor: SpineActor) {
        release()
        script.onAfterExitCall()

        val wander = GrandpaWander()
        runScript(wander)
        wander.switchTo(script) { onFinished?.invoke(script) }
    }

    /**
     * True only for a visible grandpa whose current script is a GrandpaActivity running one of the
     * door actions listed below, a HomeInTask or an IdleTask. Any other script, no script, or
     * being hidden gives false.
     */
    fun isBusyWithScript(): Boolean {
        if (isHidden) {
            return false
        }
        val activity = script as? GrandpaActivity ?: return false
        if (activity is GrandpaSingleActionScene) {
            // Door actions are only checked for a GrandpaSingleActionScene; other activities go
            // straight to the HomeInTask and IdleTask check below.
            val doorActions = listOf(GrandpaSingleActionScene.GoOutWithGunAction::class, GrandpaSingleActionScene.PeepOutAction::class, GrandpaSingleActionScene.PeepOutCandleAction::class)
            if (activity.scriptControllerInstance.currentTypeKey() in doorActions) {
                return true
            }
        }
        return listOf(HomeInTask::class, IdleTask::class).contains(activity.scriptControllerInstance.currentTypeKey())
    }

    /**
     * Counts chickens per pose and acts on the most common pose. For poses 25, 25 and 3 the counts
     * are {25: 2, 3: 1}, so pose 25 wins and scene 1 is returned; any other winner gives chicken
     * feeding. On a tie maxBy keeps the first pose counted, since mutableMapOf keeps insertion
     * order.
     */
    fun chooseDominantScript(): GrandpaActivity {
        val numberOfOccurrences: MutableMap<Int, Int> = mutableMapOf()

        arena.chickenFlock.forEachChicken {
            numberOfOccurrences[it.pose] = (numberOfOccurrences[it.pose] ?: 0) + 1
        }

        // With no chickens the map is empty and check throws IllegalStateException before maxBy is
        // reached.
        check(numberOfOccurrences.isNotEmpty())

        val max = numberOfOccurrences.maxBy { it.value }
        if (max.key == 25) {
            return GrandpaSingleActionScene(1)
        }
        return GrandpaChickenFeed()
    }

    /**
     * The WEST list has five skins and the other has six, so onTap's modulo follows whichever
     * culture is active at tap time.
     */
    private fun getCycleSkins(): List<String> {
        val culture = this.landscape.context.cultureController.culture
        if (culture == Culture.WEST) {
            return listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        }
        return listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
    }

    // Tapping the actor cycles through the available skins
    private fun onTap(e: RsMotionEvent) {
        // Outside debug mode a tap does nothing and skinIndex keeps its value.
        if (!this.arena.isDebugMode) {
            return
        }
        // The index moves before it is used, so the first tap from 0 shows the second skin. With
        // the five WEST skins, index 4 becomes 5, wraps to 0 and shows "american".
        skinIndex++
        val skins = getCycleSkins()
        skinIndex %= skins.size
        spine.skeleton.skin = skins[skinIndex]
        // Resets the skeleton to its setup pose so the attachments of the new skin are shown.
        spine.skeleton.setToSetupPose()
    }

    /**
     * Starts a fresh GrandpaWander and resets its timer right away; start, cancelExit and a
     * finished door scene all come here.
     */
    private fun runIdleScript(actor: SpineActor): Unit {
        val script = GrandpaWander()
        runScript(script)
        script.resetTimer()
    }

    /**
     * The script is bound before loading, and the sequence only runs inside the loadAsync callback
     * once grandpa is loaded.
     */
    fun playScript(script: ScriptSpineActor, onFinished: ((ScriptSpineActor) -> Unit)? = null) {
        script.bindActor(this)
        this.loadAsync {
            playScriptSequence(script, onFinished, it)
        }
    }

    /**
     * Unlike playScript and playWaitScript, this runs the single-animation scene at once, without
     * waiting for loadAsync.
     */
    fun playAnimation(animation: String, flags: Int = 0) {
        val script = GrandpaSingleAnimationScene(animation)
        script.setFlags(flags)
        runActivity(script)
    }

    /**
     * Grandpa waits in the testbed: it runs once he is loaded, as his play call does.
     */
    fun playWaitScript(flags: Int = 0) {
        val script = TestbedScene(moodModel)
        script.setFlags(flags)
        loadAsync {
            runActivity(script)
        }
    }

    fun start() {
        // The mood bar is added only in debug builds that are not tests.
        if (DebugFlags.isDebug && !DebugFlags.isTest) {
            createMoodIndicator()
        }
        loadAsync {
            runIdleScript(it)
        }
    }

    /**
     * The activity he is in, or else the one he is on his way to.
     */
    val activeActivityId: String?
        get() = activity ?: goingActivity

    /**
     * Like runIdleScript, but it releases the current script first and hands the new wander to the
     * caller instead of resetting its timer.
     */
    fun startPlayScript(): GrandpaWander {
        release()
        val script = GrandpaWander()
        runScript(script)
        return script
    }


    /**
     * The tap handler is attached while on stage and detached again in doStageRemoved, so adds and
     * removes stay paired.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    /**
     * Advances the mood on each refresh; startMoodScript and createAnimTrack read the result.
     */
    override fun onRefresh() {
        moodModel.update()
    }


    /**
     * Builds a 100 by 5 black bar centred on the actor (x = -50) with a white child of the same
     * size named "mood_indicator". It sits at -1.3 times the hit rectangle height, so a height of
     * 100 gives y = -130, and at 0 when hitRect is null. The bar starts invisible.
     */
    private fun createMoodIndicator() {
        val line = Quad()
        line.width = 100f
        line.height = 5f
        line.x = -50f
        line.y = -1.3f * (hitRect?.height ?: 0f)
        // black
        line.color = 0x000000
        arena.container.addChild(line)
        val indicator = Quad()
        indicator.name = "mood_indicator"
        indicator.width = line.width
        indicator.height = line.height
        indicator.x = 0f
        indicator.y = 0f
        indicator.color = 0xFFFFFF
        line.addChild(indicator)
        line.isVisible = false
    }

    /**
     * Adds the home-out ids and a fixed set of run, umbrella, joy and stretch animations to those
     * the base class preloads.
     */
    override val preloadAnimations: Set<String>
        get() {
            return super.preloadAnimations + SceneNames.homeOutIds +
                    setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")
        }

    /**
     * Returns grandpa's home-out animation and the matching door animation. The mood kind picks
     * the happy, sad or plain name, and "home_out" is used if the skeleton lacks it. The door
     * animation is chosen by comparing that result with the first two SceneNames.homeOutIds
     * entries, not with the mood itself, and falls back to "open_home_out" when the door
     * controller lacks it.
     */
    override fun createAnimTrack(index: Int): Pair<String, String>? {
        val animName = when (moodModel.moodKind()) {
            1 -> "home_out/homeout_happy"
            2 -> "home_out/homeout_sad"
            else -> "home_out/home_out"
        }

        val exitAnim = if (spine.state.hasAnimation(animName)) {
            animName
        } else {
            "home_out"
        }

        val happy = exitAnim == SceneNames.homeOutIds.get(0)
        val sad = exitAnim == SceneNames.homeOutIds.get(1)

        val openAnimName = when {
            happy -> "open_home_out_happy"
            sad -> "open_home_out_sad"
            else -> "open_home_out"
        }

        val hasAnim = arena.doorController.hasAnimation(openAnimName)

        return Pair(exitAnim, if (hasAnim) {
            openAnimName
        } else {
            "open_home_out"
        })
    }

    /**
     * Returns the animations to play between cur and next. After mowing, only the two diagonal
     * walks get a rotation and other nexts go on to super. After leaving the water or a home-out,
     * a plain walk starts with "walk/start" and anything else returns null without asking super.
     */
    override fun getActivityAlternatives(cur: String, next: String): Array<String>? {
        if (cur == "mow/mow_finish2") {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
        }
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        }
        if (cur in SceneNames.homeOutIds) {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        }

        return super.getActivityAlternatives(cur, next)
    }

    /**
     * Chooses a base anim only when none is set, keeping an existing one. Winter comes first (with
     * a WEST variant), then flowering without leaves, which picks from FALLBACK_SKINS (a single
     * entry, so always "naked_flowers"), then WEST culture, then skinOverride, then holiday or
     * normal.
     */
    override fun applySkin() {
        val culture = this.landscape.context.cultureController.culture

        if (this.baseAnim == null) {
            val season = this.landscape.context.state.season.getId()
            val baseAnim: String? = when {
                season == "winter" -> {
                    if (culture == Culture.WEST) "winter_american" else "winter"
                }
                context.state.vegetation.isFlowering && !context.state.vegetation.hasLeaves -> RandomUtil.pick(FALLBACK_SKINS)
                culture == Culture.WEST -> "american"
                else -> skinOverride ?: if (context.state.isHoliday) "holiday" else "normal"
            }
            this.setBaseAnim(baseAnim)
        }
        // checkNotNull throws IllegalStateException if skinName is still null after the base anim
        // step.
        this.spine.skeleton.skin = checkNotNull(this.skinName)
        this.spine.skeleton.setToSetupPose()
    }

    /**
     * A disposed actor never counts as hidden, whatever its visibility.
     */
    val isHidden get() = if (isDisposed()) false else !isVisible

    /**
     * A disposed actor returns at once and its mood value is left unchanged.
     */
    fun startMoodScript() {
        if (isDisposed()) {
            return
        }
        // Mood state 0 picks action 3 or 0 from the normalized mood value. Other states pick 5 or
        // 4 depending on whether it is dark.
        val script = if (moodModel.state() == 0) {
            val moodLevel = Geometry.normalize(moodModel.value(), 0.1f, 0f)
            if (moodLevel > 0.5f) {
                GrandpaSingleActionScene(3)
            } else {
                GrandpaSingleActionScene(0)
            }
        } else if (context.state.isDark()) {
            GrandpaSingleActionScene(5)
        } else {
            GrandpaSingleActionScene(4)
        }
        // The value is lowered only after the scene has been picked from the old one. In state 0
        // it is reset to 0.05; otherwise it drops by 0.1 but not below 0.05, so 0.3 becomes 0.2
        // and 0.12 becomes 0.05.
        if (moodModel.state() == 0) {
            moodModel.setValue(0.05f)
        } else {
            moodModel.setValue(max(0.05f, moodModel.value() - 0.1f))
        }
        // Once the door scene is over he goes back to his wander, as when his way out is called off.
        runActivity(script) { if (!it.isCancelled) runIdleScript(this) }
    }

    /**
     * Grandpa is on his way out of the house: a door scene runs that has not shown him yet.
     */
    fun isExiting(): Boolean = isHidden && script is GrandpaSingleActionScene

    /**
     * Brings grandpa out of the house to the door (someone knocked): the door scene his mood picks.
     */
    fun exit() {
        startMoodScript()
    }

    /**
     * Calls off the way out: grandpa stays in and waits for his next scene again.
     */
    fun cancelExit() {
        runIdleScript(this)
    }

    /**
     * Looks the offset up by the text after the last "/", so "rotation_walk/0_to_45_left" gives
     * (26, 9); a name without "/" is used whole. Any name not listed returns null.
     */
    override fun getAnimationOffset(animName: String): Vector2? {
        val alt = animName.substringAfterLast("/")
        return when (alt) {
            "90_to_45_right" -> Vector2(12f, 6f)
            "45_to_90_right" -> Vector2(-2f, 4f)
            "0_to_90_right" -> Vector2(4f, 4f)

            "0_to_from_90_left"-> Vector2(5f, -5f)
            "from_90_to_0_left"-> Vector2(40f, -6f)
            "from_90_to_from_45_right"-> Vector2(-8f, -9f)

            "from_90_to_from_45_left"-> Vector2(4f, -13f)
            "from_90_to_0_right"-> Vector2(11f, -5f)

            "0_to_from_90_right"-> Vector2(40f, -5f)
            "0_to_from_45_left"-> Vector2(25f, -2f)
            "0_to_from_45_right"-> Vector2(37f, -2f)

            "from_45_to_0_left"-> Vector2(40f, -4f)
            "from_45_to_from_90_right"-> Vector2(8f, -9f)
            "from_45_to_from_90_left"-> Vector2(4f, -9f)

            "from_45_to_0_right"-> Vector2(4f, -8f)
            "45_to_0_left"-> Vector2(20f, 5f)
            "45_to_0_right"-> Vector2(37f, 2f)

            "0_to_45_left"-> Vector2(26f, 9f)
            "45_to_90_left"-> Vector2(-5f, 10f)
            "0_to_45_right"-> Vector2(15f, 7f)

            "90_to_0_left"-> Vector2(20f, 0f)
            "0_to_90_left"-> Vector2(30f, 5f)
            "90_to_0_right"-> Vector2(35f, 5f)
            "90_to_45_left"-> Vector2(6f, 6f)
            else -> null
        }
    }

    fun isChickenLoaded(): Boolean {
        // This is false whenever it is dark. Otherwise it needs a chicken actor that has a script
        // and a loaded skeleton.
        if (context.state.isDark()) {
            return false
        }
        val container = arena.container
        // Only the first child whose name hash matches is checked; if it is not a SpineActor the
        // result is false.
        val chickenHash = IndexedNames.hash("chicken")
        val chicken = container.children
            .firstOrNull { it.nameHash == chickenHash } as? SpineActor
            ?: return false

        if (chicken.script == null) {
            return false
        }
        return chicken.spine.isLoaded
    }

    override fun createHomeInTask(): ActorUtil.Task? {
        return HomeInTask(this)
    }

    /**
     * Walks grandpa into the house through the door, playing his animation together with the
     * door's, and optionally a pig or grandma scene. direction is applied to grandpa at the start
     * of run.
     */
    class HomeInTask(private val grandpa: GrandpaActor, private val direction: Int = 1) : ActorUtil.Task() {
        private var immediate = false

        /**
         * Immediate: grandpa goes straight in, with no extra scene at the door.
         */
        fun setImmediate(immediate: Boolean) {
            this.immediate = immediate
        }

        /**
         * An immediate task never plays a scene, whatever the base class allows.
         */
        override fun canPlayScene(): Boolean = !immediate && super.canPlayScene()

        /**
         * Once in, grandpa has left the village (he is hidden), as a human entering his home does.
         */
        override fun finish() {
            // exited runs before super.finish, so grandpa is marked gone before the base task
            // completes.
            grandpa.exited()
            super.finish()
        }

        override fun run() {
            grandpa.setDirection(direction)
            val villa = grandpa.arena
            // Phase 0 is forced when no scene may be played or grandpa carries something;
            // otherwise Random.nextInt(3) draws 0, 1 or 2.
            val withScene = canPlayScene()
            // 0 means no extra scene at the door
            val phase = if (withScene && !grandpa.hasCarry()) {
                Random.nextInt(3)
            } else {
                0
            }

            // Throws IllegalStateException when the arena has no door.
            val door = checkNotNull(villa.doorController.door)
            val worldPos = door.worldPositionXZ

            // Tracks from customTracks take precedence over the phase-based choice.
            val tracks = customTracks() ?: chooseHomeInAnimation(phase)
            // scene lengths in frames at 30 fps
            val sceneDuration = when (phase) {
                1 -> 3f
                // 286 / 30f is about 9.53.
                2 -> 286 / 30f
                3 -> 286 / 30f
                else -> 1f
            }
            setDuration(sceneDuration)

            // Both animations start together; the pair is recorded only when both entries exist.
            val mainEntry = stage.trackController.setAnimation(0, tracks.first, false)
            val doorEntry = villa.doorController.playAnimation(tracks.second, stage.timeScale)
            if (mainEntry != null && doorEntry != null) {
                trackEntries.add(Pair(mainEntry, doorEntry))
            }

            when (phase) {
                2 -> {
                    // The pig is shown at grandpa's position with its Z one past the door's
                    // (data[1] of the XZ vector), facing direction 2 unflipped.
                    val pig = villa.pig
                    pig.isVisible = true
                    pig.setDirection(2)
                    pig.setFlipX(false)
                    pig.worldX = grandpa.worldX
                    pig.worldY = grandpa.worldY
                    pig.worldZ = worldPos.data[1] + 1f
                    pig.spine.setPlaying(true)
                    // nextInt(3, 6) draws 3, 4 or 5, so the sound is pig3.ogg, pig4.ogg or
                    // pig5.ogg, scheduled with 120000 / 30 = 4000 as its first argument.
                    val pigIndex = Random.nextInt(3, 6)
                    stage.soundHelper.scheduleSound((120000 / 30f).toLong(), "pig${pigIndex}.ogg", false, 1f)
                    // One of the two door animations is picked at random, runs at the stage time
                    // scale and hides the pig when it completes.
                    val pigEntry = pig.spine.setAnimation(0, listOf("scene/open_door", "scene/open_door2").random(Random), false, true)
                    pigEntry.setTimeScale(stage.timeScale)
                    pigEntry.runOnComplete {
                        hideActor(pig)
                    }
                    // The pig entry is paired only when grandpa's entry exists.
                    if (mainEntry != null) {
                        trackEntries.add(Pair(mainEntry, pigEntry))
                    }
                    pig.spine.update(0f)
                }

                3 -> {
                    val grandma = villa.grandma
                    grandma.setDirection(2)
                    // Grandma faces direction 2 and runs the pan scene at the door position.
                    grandma.runScript(DoorPanScript(worldPos))
                }
            }
            // Issued after any phase scene is set up, whatever the phase.
            villa.doorController.playAnimation("idle", 1f, true)
        }

        private fun hideActor(pig: Pig) {
            pig.isVisible = false
        }

        /**
         * Returns grandpa's animation and the door's. With something carried, or when the phase's
         * animation is missing, it falls back to "home_in/direct" or "home_in" with
         * "open_home_in". Phase 2 with "home_in/scene_pig2" present gives ("home_in/scene_pig2",
         * "open_scene_pig2").
         */
        private fun chooseHomeInAnimation(phase: Int): Pair<String, String> {
            val state = grandpa.spine.state
            if (!grandpa.hasCarry()) {
                if (phase == 3 && state.hasAnimation("home_in/scene_pig2")) {
                    return Pair("home_in/scene_pig2", "open_with_pan")
                } else if (phase == 2 && state.hasAnimation("home_in/scene_pig2")) {
                    return Pair("home_in/scene_pig2", "open_scene_pig2")
                } else if (phase == 1 && state.hasAnimation("home_in/scene")) {
                    return Pair("home_in/scene", "open_home_in_scene")
                }
            }
            val trackName = if (state.hasAnimation("home_in/direct")) "home_in/direct" else "home_in"
            return Pair(trackName, "open_home_in")
        }

        /**
         * Queues a delay of 4100, then a pose reset that moves grandma 5 right of the target and 1
         * deeper in Z, then "door_open/pan"; finish is called once the steps are queued.
         */
        class DoorPanScript(private val target: Vector2) : MilkCarrierActor("pan") {

            override fun onStart() {
                addDelay(4100L)
                addCallback {
                    grandma.resetPose()
                    grandma.worldPositionXZ = Vector2(target.data[0] + 5f, target.data[1] + 1f)
                }
                addPlayAnimation("door_open/pan")
                finish()
            }
        }
    }


    /**
     * Maps the current angle and the signed turn to a turn animation with a left or right suffix
     * taken from the move vector. Only 45 and 90 degree turns from the listed angles have names;
     * every other combination returns null.
     */
    fun getTurnAnimationName(targetAngle: Int): String? {
        val side = SpineActor.sideSuffix(toStandDirection(DirectionMath.direction(getMoveVector().x)))
        val currentAngle = getCurrentDirectedAngle()
        // Differences above 180 are folded into the negative range so that a turn reads as the
        // short way round. For example, targetAngle = 315 with currentAngle = 0 gives 315, which becomes
        // -45.
        var offDeg = (targetAngle - currentAngle) % 360
        if (offDeg > 180) {
            offDeg -= 360
        }

        // Current 90 with target 135 gives 45 and picks "90_to_45" plus the side. A negative
        // difference keeps its sign under %, so target 0 with current 45 gives -45 and "45_to_0".
        return if (currentAngle == 0 && offDeg == 45 || currentAngle == 180 && offDeg == -45) {
            "0_to_45" + side
        } else if (currentAngle == 45 && offDeg == -45 || currentAngle == 135 && offDeg == 45) {
            "45_to_0" + side
        } else if (currentAngle == 45 && offDeg == 45 || currentAngle == 135 && offDeg == -45) {
            "45_to_90" + side
        } else if (currentAngle == 90 && (offDeg == -45 || offDeg == 45)) {
            "90_to_45" + side
        } else if (currentAngle == 0 && offDeg == -45 || currentAngle == 180 && offDeg == 45) {
            "0_to_from_45" + side
        } else if (currentAngle == 225 && offDeg == -45 || currentAngle == 315 && offDeg == 45) {
            "from_45_to_0" + side
        } else if (currentAngle == 225 && offDeg == 45 || currentAngle == 315 && offDeg == -45) {
            "from_45_to_from_90" + side
        } else if (currentAngle == 270 && (offDeg == -45 || offDeg == 45)) {
            "from_90_to_from_45" + side
        } else if (currentAngle == 0 && offDeg == 90 || currentAngle == 180 && offDeg == -90) {
            "0_to_90" + side
        } else if (currentAngle == 90 && (offDeg == -90 || offDeg == 90)) {
            "90_to_0" + side
        } else if (currentAngle == 0 && offDeg == -90 || currentAngle == 180 && offDeg == 90) {
            "0_to_from_90" + side
        } else if (currentAngle == 270 && (offDeg == -90 || offDeg == 90)) {
            "from_90_to_0" + side
        } else null
    }


    /**
     * easeStart returns easeInStart; easeMin and easeMax below return the ease-out pair.
     */
    override val easeStart: Float
        get() = easeInStart
    override val easeMin: Float
        get() = easeOutStart

    override val easeMax: Float
        get() = easeOutEnd

    /**
     * For names ending in "end" the duration comes from computeAnimDuration with the walk speed
     * scaled by speedScale and a line from (easeMin, walkSpeed) to (easeMax, 0), then is
     * multiplied by 4. A missing animation is replaced in turn by the direction-suffixed "_end",
     * then "end_left", then "end_right", each tried only if the one before is missing. Other names
     * go to super.
     */
    override fun getAnimDuration(animName: String): Float {
        var name = animName
        return if (name.endsWith("end")) {
            val delta = Geometry.lineValue(Vector2(this.easeMin, this.walkSpeed), Vector2(this.easeMax, 0f))
            if (!spine.state.hasAnimation(name)) {
                name = this.buildActivityName(directionSuffix + "_end")
            }
            if (!spine.state.hasAnimation(name)) {
                name = this.buildActivityName("end_left")
            }
            if (!spine.state.hasAnimation(name)) {
                name = this.buildActivityName("end_right")
            }
            computeAnimDuration(name, this.walkSpeed * speedScale, delta).times(4f)
        } else {
            super.getAnimDuration(name)
        }
    }

    /**
     * "patty_cake/default" alternates single and double claps over six events; "confused" has
     * seven at uneven positions.
     */
    private fun addPattyCakeEvents() {
        val stateData = spine.stateData
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addHoleShovelEvents() {
        spine.stateData.addEvent("diging/hole_shovel", 30, "snd_ru/hoo")
        spine.stateData.addEvent("diging/hole_shovel", 60, "snd_ru/hoo")
    }

    /**
     * Each start position s gets a spade tick at s + 20 and a ground drop at s + 50, so 144 gives
     * 164 and 194; the nine starts add eighteen events.
     */
    private fun addDigHoleEvents() {
        with(spine.stateData) {
            intArrayOf(
                0, 70,
                144, 214,
                286, 363, 438, 525,
                615
            ).forEach {
                addEvent("diging/dig_hole", it + 20, "snd_spade_tick")
                addEvent("diging/dig_hole", it + 50, "snd_ground_drop")
            }
        }
    }

    private fun addDigEvents() {
        spine.stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        spine.stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    private fun addThrowShovelEvents() {
        spine.stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        spine.stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addWellEvents() {
        with(spine.stateData) {
            addEvent("well/take_water2", 50, "put_buckets")
            addEvent("well/take_water2", 231, "put_buckets")
            addEvent("well/take_water2", 330, "put_buckets")
            addEvent("well/take_water2", 556, "put_buckets")
            addEvent("well/take_water2", 77, "rotate_well_handle")
            addEvent("well/take_water2", 115, "rotate_well_handle")
            addEvent("well/take_water2", 378, "rotate_well_handle")
            addEvent("well/take_water2", 406, "rotate_well_handle")
            addEvent("well/take_water2", 449, "rotate_well_handle")
            addEvent("well/take_water2", 670, "rotate_well_handle")
            addEvent("well/take_water2", 280, "pour_water")
            addEvent("well/take_water2", 609, "pour_water")
            addEvent("well/walk_empty_bucket", 2, "step_left")
            addEvent("well/walk_empty_bucket", 18, "step_right")
        }
    }

    private fun addFishingEvents() {
        // fishing animations live in the fisherman skeleton
        setSkeleton("fisherman")

        with(spine.stateData) {
            addEvent("fishing_start", 378, "float")

            addEvent("fishing_success", 189, "water_catch")
            addEvent("fishing_success", 200, "snd")
            addEvent("fishing_success", 290, "bucket")
            addEvent("fishing_success", 390, "float")

            addEvent("fishing_fail", 185, "water_catch")
            addEvent("fishing_fail", 370, "throw")
            addEvent("fishing_fail", 395, "ground_touch")
            addEvent("fishing_fail", 488, "float")

            addEvent("fishing_fail_cola", 188, "water_catch")
            addEvent("fishing_fail_cola", 370, "drinking_cola")
            addEvent("fishing_fail_cola", 424, "throw")
            addEvent("fishing_fail_cola", 438, "ground_touch")
            addEvent("fishing_fail_cola", 525, "float")
        }

        // Restores grandpa before addWinterFishingEvents, addSkatingEvents and the skin setup in
        // addAnimationEvents run.
        setSkeleton("grandpa")
    }

    private fun addWinterFishingEvents() {
        with(spine.stateData) {
            addEvent("winter_fishing/success", 65, "snd")
            addEvent("winter_fishing/success", 64, "water_catch")
            addEvent("winter_fishing/success", 120, "snd")
            addEvent("winter_fishing/success", 175, "bucket")
            addEvent("winter_fishing/fail", 64, "water_catch")
            addEvent("winter_fishing/fail_cola", 64, "water_catch")
            addEvent("winter_fishing/fail_cola", 190, "drinking_cola")
            addEvent("winter_fishing/fail_cola", 279, "throw")
        }
    }

    /**
     * Each skating animation gets "snd" events plus "turn" markers; "lastochka" also uses
     * "snd_long".
     */
    private fun addSkatingEvents() {
        with(spine.stateData) {
            addEvent("skates/start", 112, "snd")

            addEvent("skates/skating", 0, "snd")
            addEvent("skates/skating", 35, "snd")
            addEvent("skates/skating", 60, "snd")
            addEvent("skates/skating", 97, "snd")
            addEvent("skates/skating", 123, "snd")
            addEvent("skates/skating", 130, "turn")
            addEvent("skates/skating", 178, "snd")
            addEvent("skates/skating", 202, "snd")
            addEvent("skates/skating", 238, "snd")
            addEvent("skates/skating", 267, "turn")
            addEvent("skates/skating", 281, "snd")

            addEvent("skates/skating2", 5, "snd")
            addEvent("skates/skating2", 37, "snd")
            addEvent("skates/skating2", 64, "snd")
            addEvent("skates/skating2", 96, "snd")
            addEvent("skates/skating2", 125, "snd")
            addEvent("skates/skating2", 131, "turn")
            addEvent("skates/skating2", 150, "snd")
            addEvent("skates/skating2", 178, "snd")
            addEvent("skates/skating2", 203, "snd")
            addEvent("skates/skating2", 240, "snd")
            addEvent("skates/skating2", 267, "snd")
            addEvent("skates/skating2", 276, "turn")

            addEvent("skates/lastochka", 5, "snd")
            addEvent("skates/lastochka", 43, "snd_long")
            addEvent("skates/lastochka", 135, "turn")
            addEvent("skates/lastochka", 150, "snd_long")
            addEvent("skates/lastochka", 260, "snd")
            addEvent("skates/lastochka", 274, "turn")

            addEvent("skates/toe_loop", 5, "snd")
            addEvent("skates/toe_loop", 60, "snd")
            addEvent("skates/toe_loop", 90, "turn")
            addEvent("skates/toe_loop", 102, "snd")
            addEvent("skates/toe_loop", 134, "snd")
            addEvent("skates/toe_loop", 155, "snd")
            addEvent("skates/toe_loop", 194, "snd")
            addEvent("skates/toe_loop", 220, "snd")
            addEvent("skates/toe_loop", 231, "turn")
            addEvent("skates/toe_loop", 245, "snd")

            addEvent("skates/finish", 0, "snd")
            addEvent("skates/finish", 12, "turn")
        }
    }


    companion object {
        /**
         * FALLBACK_SKINS feeds applySkin's flowering branch.
         */
        private val FALLBACK_SKINS = arrayOf("naked_flowers")
        private val SEASONAL_SKINS = arrayOf("sport2", "sport", "winter", "winter2", "american", "rain")

        @Suppress("SpellCheckingInspection")
        val joyAnimations = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        @JvmStatic
        fun joyAnimationNames(): Array<String> = joyAnimations
    }
}
