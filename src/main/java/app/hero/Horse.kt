/*
 * Defines a horse actor on top of Cattle. The constructor sets its skeleton assets, walk and run
 * speeds and idle delay. doSpineLoaded then applies the grey skin, tints the shadow and sets
 * bounds scaled by the projector. startWander and startWalkIn load the actor asynchronously and
 * run a wander or walk-in script on it. When the current script is a ScriptSpineActor,
 * onAnimationStarted hooks track 0 gait animations so their "snd" events load a random hoof sound.
 * The speed and angle overrides give start, end and transition animations their own curves. The
 * companion object holds the name lists and gaits shared with HorseBase.
 */
package app.hero

import spine.actor.AnimParams
import spine.actor.Bounds
import spine.actor.Gait
import spine.actor.SpineActor
import app.cattle.Cattle
import app.cattle.CattleTail
import math.Geometry
import geom.Vector2
import landscape.LandscapeView
import text.IndexedNames
import rs.core.p
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.script.ScriptSpineActor
import app.script.SoundHelper
import util.RandomUtil
import kotlin.math.pow
import kotlin.random.Random

class Horse(view: LandscapeView) : Cattle(view) {

    class TimedSpeed(private var speed: Float, private var time: Long)

    private val view: LandscapeView
    private val stepCount = 9

    private var speedSamples: Array<TimedSpeed> = arrayOf(
        TimedSpeed(0f, 0),
        TimedSpeed(0f, 0)
    )

    init {
        this.view = view
        name = "horse"
        setAtlasName("horse")
        setAssetName("horse")
        setSkeletonFiles(arrayOf("horse.skel"))
        setDefaultAnim("walk/default")
        scale = 0.124999985f
        setWanders(true)
        setWalkSpeed(120f)
        setCanRun(true)
        setRunSpeed(340f)
        // Idle delays are drawn from 60000 to 240000.
        idleDelayRange = LongRange(60000L, 240000L)
    }

    private var skinIndex = 0

    /**
     * Does nothing outside debug mode. Each tap moves to the next of four skins, and the new skin
     * is applied from the setup pose so its attachments show.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!landscapeView.isDebugMode) return
        val skel = spine.skeleton
        // The post-increment uses the current index, so taps go 0 white, 1 grey, 2 brown, 3 black,
        // then 4 wraps back to white.
        val skinName = when (skinIndex++ % 4) {
            0 -> "white"
            1 -> "grey"
            2 -> "brown"
            3 -> "black"
            else -> error("Unexpected")
        }
        p("skinName=$skinName")
        skel.setSkin(skinName)
        skel.setToSetupPose()
    }


    /**
     * True only when the script is a walking HorseBase with a play target whose x/z position is
     * less than 50 units from the horse's world x/z position. If there is no target or the horse
     * is not walking, it is false.
     */
    val isNearTarget:Boolean
        get() {
            val script = script
            if (script !is HorseBase || !script.isWalking) return false
            val target = script.playTarget ?: return false
            val distanceToTarget = Vector2(target.x, target.z).distance(worldPositionXZ)
            return distanceToTarget < 50
        }

    fun startWander() {
        // The script starts only after loading finishes, inside the loadAsync callback.
        loadAsync { runWanderScript(this, it) }
    }

    fun startWalkIn() {
        loadAsync { runWalkInScript(this, it) }
    }


    private fun runWanderScript(horse: Horse, actor: SpineActor) {
        // Wandering is started on the scene before it is handed to runScript.
        val wander = HorseWanderScene()
        wander.startWandering()
        horse.runScript(wander)
    }

    private fun runWalkInScript(horse: Horse, actor: SpineActor) {
        horse.runScript(HeroWalkIn())
    }

    // hoof sounds while walking or running
    override fun onAnimationStarted(trackIndex: Int, data: AnimParams, entry: SpineTrackEntry?) {
        val script = currentScript
        val soundScript = script as? ScriptSpineActor
        // A listener is set only for track 0, only when the started entry is the very object held
        // in tracks[0], and only while the current script is a ScriptSpineActor. That script is
        // captured, so later events go to it.
        if (soundScript != null && trackIndex == 0 && entry === tracks[0]) {
            val entry0 = tracks[0]
            if (trackIndex == 0) {
                val animName = data.getName()
                // Only names starting with walk, run, grot or canter get hoof sounds. Pasture and
                // other animations start with no listener.
                if (entry0 != null && (animName.startsWith("walk") || animName.startsWith("run")
                            || animName.startsWith("grot") || animName.startsWith("canter"))
                ) {
                    entry0.setListener { state, eventType, trackEntry, eventName ->
                        onSpineEvent(soundScript, state, eventType, trackEntry, eventName)
                    }
                }
            }
        }
    }

    private fun onSpineEvent(
        script: ScriptSpineActor,
        state: SpineAnimationState,
        eventType: Int,
        entry: SpineTrackEntry,
        eventName: String
    ) {
        // Only events of type 5 named "snd" make a sound. The sound file is a randomly picked hoof
        // name plus ".ogg".
        if (eventType == 5 && eventName == "snd") {
            Random.nextInt(7)
            script.soundHelper.loadSound(RandomUtil.pick(hoofNames) + ".ogg")
        }
    }

    override fun getSpeedForAnimation(name: String, progress: Float): Float {
        // Progress is clamped to 0..1 before any curve uses it.
        val clamped = progress.coerceIn(0f, 1f)
        val currentWalkSpeed = walkSpeed * speedFactor
        if (name == "run/end") {
            val endProgress = Geometry.normalize(clamped, 0.3f, 0.82f)
            // This falls from the full run speed at a normalized value of 0 to zero at 1.
            return runSpeed - runSpeed * endProgress.pow(0.25f)
        }
        if (name == "walk/start") {
            // This rises with the fourth root. With a walk speed of 120 and speedFactor 1, a
            // normalized value of 0.0625 gives 120 × 0.5 = 60.
            return currentWalkSpeed * Geometry.normalize(clamped, 0.125f, 0.6875f).pow(0.25f)
        }
        if (name == "walk/end") {
            return currentWalkSpeed - currentWalkSpeed * Geometry.normalize(clamped, 0.4f, 0.825f)
        } else if (setOf(
                pastureAnimations[0],
                pastureAnimations[1]
            ).contains(name)
        ) {
            // The two step pasture animations move at a quarter of walkSpeed, ignoring
            // speedFactor: 30 for a walk speed of 120.
            return walkSpeed * 0.25f
        } else if (name == "run/walk_run") {
            // The speed blends from walk to run speed with the square of progress. With 120 and
            // 340, progress 0.5 gives 120 + 220 × 0.25 = 175.
            return currentWalkSpeed + (runSpeed - currentWalkSpeed) * (clamped * clamped)
        }
        return super.getSpeedForAnimation(name, progress)
    }

    override fun getAnimationAngle(animName: String): Float {
        var name: String
        val currentWalkSpeed = walkSpeed * speedFactor
        var factor: Float
        var offset: Float
        if (animName == "walk/end") {
            val p1 = Vector2(0.4f, walkSpeed)
            val p2 = Vector2(0.825f, 0f)
            val area = Geometry.lineValue(p1, p2)
            name = animName
            // Falls back to "walk/end_left", then to "walk/end_right" if neither name exists in
            // the animation state.
            if (!spine.state.hasAnimation(name)) name = "walk/end_left"
            offset = computeInertiaOffset(
                if (spine.state.hasAnimation(name)) name else "walk/end_right",
                currentWalkSpeed,
                area / walkSpeed
            )
            // The walk end inertia offset is scaled by 3 and the run end offset by 1.6. All other
            // animations use the parent's angle.
            factor = 3f
        } else if (animName == "run/end") {
            val p1 = Vector2(0.3f, runSpeed)
            val p2 = Vector2(0.82f, 0f)
            val area = Geometry.lineValue(p1, p2)
            name = animName
            if (!spine.state.hasAnimation(name)) name = "run/end_left"
            offset = computeInertiaOffset(
                if (spine.state.hasAnimation(name)) name else "run/end_right",
                runSpeed,
                area / runSpeed
            )
            factor = 1.6f
        } else {
            return super.getAnimationAngle(animName)
        }
        return offset * factor
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler lives only while the horse is on stage and is removed again in
        // doStageRemoved.
        onTap.add(this::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(this::onTap)
    }

    override val animationNames: Set<String> get() {
        // Adds the two step animations, kicks and mane waving. The grass-pinching pasture
        // animation is not added.
        return super.animationNames + listOf(
            pastureAnimations[0],
            pastureAnimations[1],
            pastureAnimations[3],
            pastureAnimations[4]
        )
    }

    override fun doSpineLoaded() {
        // The skin is set before the setup pose is applied, and the shadow attachment takes the
        // village overlay color.
        spine.skeleton.setSkin("grey")
        updateSkin()
        spine.setAttachmentColor("shadow_horse", village.overlayColor)
        // Bounds scale with the projector, as the other cattle's do.
        leftBounds = Bounds(projectorScale * 187.7f, projectorScale * 593.1f)
        rightBounds = Bounds(projectorScale * 223.6f, projectorScale * 222.1f)
    }

    /**
     * Puts the skeleton in its setup pose, so the skin just set shows its own attachments.
     */
    private fun updateSkin() {
        spine.skeleton.setToSetupPose()
    }

    private var wanders = false

    /**
     * Whether the horse walks about between its grazes; one that does not grazes on where it is.
     */
    fun setWanders(value: Boolean) {
        wanders = value
    }

    fun wanders(): Boolean = wanders

    override fun doShown() {
        // Any previous behavior is cancelled before a new CattleTail is built on the tail track
        // names and started, so two tail behaviors never run at once.
        grazing = false
        behavior?.cancel()
        behavior = CattleTail().apply { animTracksTail = tailTracks }
        behavior?.start()
    }

    companion object {
        private val size = 8f..12f
        private val hoofNames = IndexedNames.generate("hoof_", 7, 1)
        private val tailTracks = IndexedNames.generate("tracks/tail_", 4, 1)
        /**
         * Callers use this array by index (speed, animation names, blend durations in HorseBase),
         * so reordering it changes which animation each rule hits.
         */
        private val pastureAnimations = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",
            "tracks/kicks",
            "tracks/waving_mane"
        )
        /**
         * Each gait pairs a name with a weight: run 2, canter 10, grot 2.
         */
        private val gaits = arrayOf(
            Gait().apply {
                setName("run")
                setWeight(2f)
            },
            Gait().apply {
                setName("canter")
                setWeight(10f)
            },
            Gait().apply {
                setName("grot")
                setWeight(2f)
            }
        )

        fun findGait(name: String): Gait? {
            // Returns null when no gait has the given name.
            return gaits.find { it.getName() == name }
        }

        fun getPastureAnimationList(): Array<String> {
            // Returns the shared array itself, not a copy.
            return pastureAnimations
        }
    }
}
