/*
 * Drives a Spine-animated dog in a landscape: the constructors set its assets and motion, and
 * startRoaming or startStandScene run a script once async loading ends. Each new body animation on
 * track 0 makes onAnimationStarted choose the overlays, a tail on track 1 and a head on track 2,
 * with their mixes. The head helpers play a head track only when the running ActorMove has enough
 * time left. Per-animation speeds and inertia angles shape the movement, and the bone state is
 * written to and read back from the landscape info JSON under "bone". The mouth item, tint and
 * seasonal skin are applied in doShow.
 */
package app.dog

import animation.transition.ActorMove
import animation.transition.Transition
import app.animal.Animal
import app.animal.AnimalPose
import app.script.ActivityResult
import app.script.ScriptSpineActor
import color.createColorTransform
import math.Geometry
import geom.Vector2
import kotlin.math.abs
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.LandscapeView
import level.LevelInfo
import rs.core.json.getFloat
import rs.core.json.getString
import rs.core.json.putFloat
import rs.core.json.putString
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import spine.actor.Bounds
import text.IndexedNames
import yo.lib.mp.model.landscape.LandscapeInfo

class DogActor : Animal {
    private val landscapeView: LandscapeView
    var lastBenchVisitTime: Long = 0
    /**
     * When true, the tail overlay is always tail_happy and the head is picked from the idle head
     * tracks instead of the walk head tracks.
     */
    private var calm = false
    /**
     * Above 0.5, every head choice becomes the looping idle/tracks/head_stick, whatever calm is.
     */
    private var headStickAmount = 0f

    // Remaining time of the running move; 0 when the current stage is not an ActorMove
    private val timeToTarget: Float
        get() {
            // Requires the current script to be a ScriptSpineActor, because the plain cast throws
            // otherwise.
            val script = getCurrentScript() as ScriptSpineActor
            val stageMove = script.getScriptControllerInstance().getCurrentStep() as? ActorMove ?: return 0f
            // A running ActorMove transition found by the controller takes priority over the step
            // itself; the step is used only when no such transition exists.
            var move = script.getScriptControllerInstance().findTransition(ActorMove::class) as ActorMove?
            if (move == null) {
                move = stageMove
            }
            return move.getTimeToTarget()
        }

    enum class MouthItem {
        NONE, BONE, SAUSAGE
    }

    /**
     * BoneData is a plain class, so == compares references: the same instance skips the write, but
     * an equal-looking new instance rewrites the "bone" entry.
     */
    var bone: BoneData? = null
        set(value) {
            if (field == value) {
                return
            }
            field = value
            getLandscape().getInfo().putJson("bone", value?.toJson())
        }
    /**
     * Renames the generated setter on the JVM so it does not clash with the explicit
     * setMouth(MouthItem) function below.
     */
    @set:JvmName("mouthTo")
    var mouth = MouthItem.NONE
    /**
     * Must be true for either head helper to start a new head track on track 2.
     */
    var canStick = true
    private var skinPath: String? = "dirt/summer"

    constructor(landscapeView: LandscapeView, spineObject: SpineObject) : super(landscapeView, spineObject) {
        this.landscapeView = landscapeView
        setDefaultAnim("walk/default")
        setName("dog")
        setAssetName("dog")
        setAtlasName("dog")
        setSkeletonFiles(arrayOf("dog.skel"))
        // Also sets asset files, scale and speed; the actor starts suspended.
        setFlipState(2)
        setScale(0.09374999f)
        setAutoCull(true)
        setBaseSpeed(100f)
        getSpeedCurve().setValue(6.7f)
        setMirrored(true)
        setSuspended(true)
    }

    /**
     * Builds its own SpineObject from the view's renderer and spine loader.
     */
    constructor(landscapeView: LandscapeView) : this(
        landscapeView,
        SpineObject(landscapeView.getRenderer(), landscapeView.getContext().spineLoader)
    )

    /**
     * Null when the running script is not a ScriptSpineActor, which makes the head helpers return
     * without doing anything.
     */
    private val spineScript: ScriptSpineActor?
        get() = getScript() as? ScriptSpineActor

    private fun runRoamingScript(actor: DogActor) {
        val script = DogWalkScript()
        script.startComingIn()
        actor.runScript(script)
    }

    private fun runStandScene(actor: DogActor) {
        actor.runScript(StandUpScene())
    }

    /**
     * Picks a head track and computes its real length as the raw duration divided by the script
     * time scale times the track-2 speed. For example, 2 s at time scale 1 and speed 2 gives 1 s.
     * The track is played only when the move has more time left than that; otherwise only the
     * track-2 mix is updated. Track 1 always gets a mix of 0.1.
     */
    private fun playHeadAnimation(weight: Float) {
        val spineScript = this.spineScript ?: return
        val headData: Pair<String, Boolean>
        val headName: String
        if (headStickAmount > 0.5f) {
            headName = "idle/tracks/head_stick"
            headData = Pair(headName, true)
        } else if (calm) {
            headData = Pair(idleHeadTracks.random(Random), false)
        } else {
            headName = spineScript.getActor().getWalkName() + "/tracks/default_head"
            headData = listOf(
                Pair(headName, false),
                Pair("idle/tracks/head_barks", false)
            ).random(Random)
        }
        val timeScale = spineScript.getTimeScale() * spineScript.getSpeedFor(2, headData.first)
        val length = getSpine()!!.state.getAnimationDuration(headData.first) / timeScale
        val timeToTarget = timeToTarget
        // NaN fails every comparison, so it is tested on its own. With no running move,
        // timeToTarget is 0, and a track of positive length is not started.
        if ((timeToTarget.isNaN() || timeToTarget > length) && this.canStick) {
            spineScript.getTrackController().play(
                2,
                AnimParams(headData.first, headData.second, false, false, 0f, weight)
            )
        } else {
            // abs(x) <= Float.MAX_VALUE is false for NaN and the infinities, so a weight such as
            // NaN falls back to 0.1.
            spineScript.getTrackController().setTrackMix(2, if (abs(weight) <= Float.MAX_VALUE) weight else 0.1f)
        }
        spineScript.getTrackController().setTrackMix(1, 0.1f)
    }

    /**
     * Works like playHeadAnimation, but the non-calm branch draws from walkTrackNames and the
     * check is remaining >= duration. Through the listener, each finished track tries the next one
     * with a NaN weight. The chain stops when the remaining move time is shorter than the next
     * track or canStick is false.
     */
    private fun playHeadWithCallback(weight: Float) {
        val headData: Pair<String, Boolean>
        val headStickTrack: String
        val spineScript = this.spineScript ?: return

        if (headStickAmount > 0.5f) {
            headStickTrack = "idle/tracks/head_stick"
            headData = Pair(headStickTrack, true)
        } else if (calm) {
            headData = Pair(idleHeadTracks.random(Random), false)
        } else {
            headData = Pair(walkTrackNames.random(Random), false)
        }

        val timeToEnd = this.timeToTarget

        val timeScale = spineScript.getTimeScale() * spineScript.getSpeedFor(2, headData.first)
        val duration = getSpine()!!.state.getAnimationDuration(headData.first) / timeScale

        if (timeToEnd >= duration && this.canStick) {
            val entry = spineScript.getTrackController().play(
                2, AnimParams(headData.first, headData.second, false, false, 0f, Float.NaN)
            )
            // Queue the next head track once this one completes
            entry?.setListener { spineAnimationState, i, spineTrackEntry, type ->
                if (i == 3) {
                    playHeadWithCallback(Float.NaN)
                }
            }
        }
        spineScript.getTrackController().setTrackMix(1, 0.1f)
    }

    /**
     * Only the season id "winter" selects the snow skin; every other id gets the summer skin.
     */
    private fun updateSkin() {
        getSpine()!!.skeleton.setSkin(if (getLandscape().context.state.season.getId() == "winter") "dirt/snow" else "dirt/summer")
    }

    /**
     * Progress is clamped to 0..1 before most formulas. walk/start grows as progress to the power
     * 0.25, so progress 0.0625 gives half of walkSpeed. walk/end keeps full walkSpeed until
     * progress 0.96428573, and after that it subtracts walkSpeed scaled by Geometry.normalize of
     * the progress over that last stretch. jump/default uses runSpeed before 8/22 and walkSpeed
     * after it, times the time scale of track 0, and checkNotNull throws when track 0 is empty.
     */
    override fun getSpeedForAnimation(animName: String, progress: Float): Float {
        val clamped = progress.coerceIn(0f, 1f)
        when (animName) {
            "walk/start" -> return walkSpeed * clamped.pow(0.25f)
            "walk/end" -> {
                if (clamped < 0.96428573f) {
                    return walkSpeed
                }
                return walkSpeed - Geometry.normalize(
                    clamped, 0.96428573f, 1f
                ) * walkSpeed
            }

            "walk/stay" -> return 0f
            "entrance_script/start_run" -> return 40f
            "entrance_script/run" -> return 40f
            "entrance_script/end_run" -> return 40f
            "entrance_script/turn_walking_start" -> return 40f * (1f - progress)
            "entrance_script/walking" -> return 40f
            "jump/default" -> return (if (clamped < 8f / 22f) runSpeed else walkSpeed) * checkNotNull(getTracks()[0]).timeScale
            "run/end" -> if (clamped < 5f / 6f) {
                // Before 5/6 of run/end, the speed moves from runSpeed toward walkSpeed by
                // Geometry.normalize over [0, 11/36]; after 5/6 it falls from walkSpeed by
                // normalize over [5/6, 1].
                return runSpeed + Geometry.normalize(clamped, 0f, 11f / 36f) * (walkSpeed - runSpeed)
            } else {
                return walkSpeed - Geometry.normalize(
                    clamped,
                    5f / 6f,
                    1f
                ) * walkSpeed
            }

            else -> return super.getSpeedForAnimation(animName, progress)
        }
    }

    // Picks the tail and head overlay tracks that accompany the new body animation
    override fun onAnimationStarted(index: Int, params: AnimParams, track: SpineTrackEntry?) {
        // Only starts on track 0 (the body) cause overlay changes.
        val script: ScriptSpineActor? = this.spineScript
        if (script == null || index != 0) {
            return
        }
        // Runs when the started entry is not the one held on track 0, or when track 2 is empty,
        // and only if params are not ignored. The listeners on tracks 2 and 1 are removed first,
        // so a chain left by playHeadWithCallback stops queuing head tracks over the new body
        // animation.
        if ((track != getTracks()[0] || !script.getTrackController().hasTrack(2)) && !params.isIgnored()) {
            if (getTracks()[2] != null) {
                getTracks()[2]!!.removeListener()
            }
            if (getTracks()[1] != null) {
                getTracks()[1]!!.removeListener()
            }
            var tailActivity: Pair<String, Float>
            if (calm) {
                tailActivity = Pair("idle/tracks/tail_happy", 1f)
            } else {
                tailActivity = listOf(
                    Pair("idle/tracks/tail_1", 1f),
                    Pair("idle/tracks/tail_2", 1f),
                    Pair(
                        "idle/tracks/tail_happy",
                        0.4f + Random.nextFloat() * 0.2f
                    )
                ).random(Random)
            }
            var headActivity: Pair<String, Boolean>
            if (headStickAmount > 0.5f) {
                headActivity = Pair("idle/tracks/head_stick", true)
            } else if (calm) {
                headActivity = listOf(
                    Pair("idle/tracks/head_2", false),
                    Pair("idle/tracks/head_barks", false),
                    Pair("idle/tracks/head_breath", false)
                ).random(Random)
            } else {
                val headName = script.getActor().getWalkName() + "/tracks/default_head"
                headActivity = listOf(
                    Pair(headName, false),
                    Pair("idle/tracks/head_barks", false)
                ).random(Random)
            }
            // Order matters: run/walk_run and run/run_walk are handled by the first two branches,
            // so in the third list only walk/start, walk/end, run/start and run/end can match.
            // That branch plays head_stick only when headStickAmount exceeds 0.5 and otherwise
            // does nothing.
            if (listOf("run/run_walk", "walk/default", "walk/stay")
                    .contains(getTrackAnims()[0])
            ) {
                this.playHeadWithCallback(params.getWeight())
                return
            } else if (listOf("run/walk_run", "run/default")
                    .contains(getTrackAnims()[0])
            ) {
                this.playHeadAnimation(params.getWeight())
                return
            } else if (listOf(
                    "walk/start",
                    "walk/end",
                    "run/start",
                    "run/end",
                    "run/walk_run",
                    "run/run_walk"
                ).contains(getTrackAnims()[0])
            ) {
                if (headStickAmount > 0.5f) {
                    script.getTrackController().play(
                        2,
                        AnimParams(headActivity.first, headActivity.second, false, params.isLoop(), 0f, params.getWeight())
                    )
                    return
                }
            } else if (getTrackAnims()[0].startsWith("idle/") && !getTrackAnims()[0].startsWith("idle/new")) {
                script.getTrackController().play(
                    1, AnimParams(tailActivity.first, true, false, params.isLoop(), 0f, params.getWeight())
                )
                script.getTrackController().setTrackMix(
                    2,
                    if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.3f
                )
                getTracks()[1]?.timeScale = tailActivity.second
                return
            } else if (getTrackAnims()[0] == "jump/default") {
                script.getTrackController().setTrackMix(
                    1, if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.2f
                )
                script.getTrackController().play(
                    2, AnimParams("jump/default_head_stick", false, false)
                )
                return
            } else if (getTrackAnims()[0].startsWith("walk/turn")) {
                script.getTrackController().setTrackMix(
                    1,
                    if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.35f
                )
                script.getTrackController().setTrackMix(
                    2,
                    if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.35f
                )
                return
            } else if (getTrackAnims()[0] == "run/turn") {
                script.getTrackController().setTrackMix(
                    1,
                    if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.35f
                )
                script.getTrackController().setTrackMix(
                    2,
                    if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.35f
                )
                return
            } else {
                script.getTrackController().setTrackMix(
                    2, if (abs(params.getWeight()) <= Float.MAX_VALUE) params.getWeight() else 0.35f
                )
            }
        }
    }

    /**
     * True only when the script is a ScriptSpineActor and its handleActivity returns ACCEPT; with
     * any other script, or none, the request is refused.
     */
    override fun doRequestActivity(request: String): Boolean {
        val script = getScript()
        if (script is ScriptSpineActor) {
            val result = script.handleActivity(request)
            return result == ActivityResult.ACCEPT
        }
        return false
    }

    /**
     * Registers named events at fixed positions inside the two dig-scene animations, tints the
     * Shadow attachment with the village overlay color, and scales the left and right bounds by
     * the projector scale. It needs the spine to be loaded already.
     */
    override fun doSpineLoaded() {
        val stateData = getSpine()!!.stateData
        stateData.addEvent("scene/digs/chest", 557, "chest_find")
        stateData.addEvent("scene/digs/chest", 900, "chest_key")
        stateData.addEvent("scene/digs/chest", 927, "chest_open")
        stateData.addEvent("scene/digs/chest", 1417, "chest_close")
        stateData.addEvent("scene/digs/chest", 1457, "chest_hide")

        stateData.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
        stateData.addEvent("scene/digs/dino_scull", 790, "bark")
        getSpine()!!.setAttachmentColor(
            "Shadow", village.overlayColor
        )
        setLeftBounds(Bounds(181.2f * getProjectorScale(), 175f * getProjectorScale()))
        setRightBounds(Bounds(162f * getProjectorScale(), 144.6f * getProjectorScale()))
    }

    /**
     * The script is started inside the loadAsync callback, so it never runs before the assets are
     * ready.
     */
    fun startRoaming() {
        this.loadAsync {
            runRoamingScript(this)
        }
    }

    fun startStandScene() {
        this.loadAsync {
            runStandScene(this)
        }
    }

    /**
     * Renamed for the same JVM clash as mouth, here with setMouthTinted.
     */
    @set:JvmName("mouthTintedTo")
    var mouthTinted: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Applied only on change: true sets createColorTransform(1f) and false sets
            // createColorTransform(0f) on the "mouth" slot, which requires a loaded spine.
            val color = createColorTransform(if (value) 1f else 0f)
            getSpine()!!.setSlotColorTransform("mouth", color)
        }

    fun setMouthTinted(value: Boolean) {
        mouthTinted = value
    }

    fun setMouth(item: MouthItem) {
        mouth = item
    }

    /**
     * Clearing the item means the next doShow sets an empty mouth attachment unless a new item is
     * set before then.
     */
    override fun hide() {
        super.hide()
        mouth = MouthItem.NONE
    }

    /**
     * The x range seen in the viewport, 50 in from each edge, from left to right: a new range on
     * each call, which the caller may narrow.
     */
    fun getViewportWorldXRange(): ViewportRange {
        val range = getInnerViewportRange()
        return ViewportRange(range.start, range.end)
    }

    /**
     * Mutable, so callers can narrow the range they receive.
     */
    class ViewportRange(var left: Float, var right: Float)

    /**
     * Stored as {"x": offsetX, "level": the level's string id}; readLandscapeInfo reads the same
     * two keys back.
     */
    class BoneData(private val offsetX: Float, levelId: LevelInfo.LevelId) {
        val levelId: LevelInfo.LevelId

        init {
            this.levelId = levelId
        }

        fun toJson(): JsonObject {
            val o = LinkedHashMap<String, JsonElement>()
            putFloat(o, "x", offsetX)
            putString(o, "level", levelId.getStringId())
            return JsonObject(o)
        }
    }

    /**
     * When there is no "bone" entry, the current bone stays as it is. Assigning a new BoneData
     * goes through the setter, which writes "bone" back, because the new instance is never
     * reference-equal to the old one. The casts throw if the JSON has another shape.
     */
    override fun readLandscapeInfo(landscapeInfo: LandscapeInfo) {
        val boneJson = landscapeInfo.getJson("bone")
        if (boneJson != null) {
            val boneObject = boneJson as JsonObject
            val offsetX = getFloat(boneObject, "x")
            val level = this.levelMap.getLevelIdByStringId(getString(boneObject, "level") as String)
            bone = DogActor.BoneData(offsetX, level)
        }
    }

    /**
     * The tint is forced on at each show, which does nothing if it is already on. The mouth
     * attachment follows the mouth item, with NONE giving an empty name, and then the skin is
     * refreshed for the season.
     */
    override fun doShow() {
        mouthTinted = true
        when (this.mouth) {
            MouthItem.BONE -> {
                getSpine()!!.setAttachment("mouth", "bone_1")
            }

            MouthItem.SAUSAGE -> {
                getSpine()!!.setAttachment("mouth", "sosiska")
            }

            MouthItem.NONE -> {
                getSpine()!!.setAttachment("mouth", "")
            }
        }
        updateSkin()
    }

    /**
     * For walk/end, vLocal adds walkSpeed times 0.96428573 to the Geometry.lineValue of the
     * falling stretch, and it is used as a ratio of walkSpeed. If the skeleton lacks walk/end,
     * walk/end_left is tried and then walk/end_right, and the offset is divided by 1.4. For
     * run/end, three pieces are summed and taken as a ratio of runSpeed.
     */
    override fun getAnimationAngle(animName: String): Float {
        var name = animName
        if (name == "walk/end") {
            val vLocal = walkSpeed * 0.96428573f + Geometry.lineValue(
                Vector2(0.96428573f, walkSpeed), Vector2(1f, 0f)
            )
            if (!getSpine()!!.state.hasAnimation(name)) {
                name = "walk/end_left"
            }
            if (!getSpine()!!.state.hasAnimation(name)) {
                name = "walk/end_right"
            }
            val offset = computeInertiaOffset(
                name, walkSpeed * speedFactor, vLocal / walkSpeed
            )
            return offset / 1.4f
        } else if (name == "run/end") {
            val vLocal = Geometry.lineValue(
                Vector2(0f, runSpeed), Vector2(11f / 36f, walkSpeed)
            ) + walkSpeed * 0.5277778f + Geometry.lineValue(
                Vector2(5f / 6f, walkSpeed), Vector2(1f, 0f)
            )
            val offset = computeInertiaOffset(name, this.runSpeed, vLocal / this.runSpeed)
            return offset
        }
        return super.getAnimationAngle(name)
    }

    override fun buildPose(pose: AnimalPose): Transition = DogChangePoseTask(pose)

    /**
     * Adds the dog-only animations to the parent set, so names inherited from super stay included.
     */
    override val animationNames: Set<String>
        get() {
        val fromSuper = super.animationNames
        return fromSuper + setOf(
            "idle/sniffing",
            "sit/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "pose_change/stand_to_sit",
            "pose_change/sit_to_lie",
            "idle/digs_active",
            "idle/digs",
            "sit/howls",
            "idle/be_friends",
            "pose_change/sit_to_stand"
        )
    }

    companion object {
        /**
         * DogSoundActor picks one of these dig sounds at random, using the winter set when the
         * season id is "winter".
         */
        val digSounds: Array<String> = IndexedNames.generate("village/dog_dig_", 6, 1)

        val digWinterSounds: Array<String> = IndexedNames.generate("village/dog_dig_winter_", 6, 1)

        val sitIdleAnims: Array<String> = IndexedNames.generate("sit/idle_", 5, 1)

        val lieIdleAnims: Array<String> = IndexedNames.generate("lie/on_paws/idle_", 4, 1)

        /**
         * The pool for the non-calm branch of playHeadWithCallback.
         */
        private val walkTrackNames: Array<String> = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )

        /**
         * The pool for the calm branch of both head helpers; onAnimationStarted lists the same
         * three names inline.
         */
        private val idleHeadTracks: Array<String> = arrayOf(
            "idle/tracks/head_2", "idle/tracks/head_barks", "idle/tracks/head_breath"
        )
    }
}
