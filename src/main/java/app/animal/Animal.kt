/*
 * A Spine-driven animal actor that tracks which of the village's walk levels it stands on, its
 * pose and its walk and run speeds. Level changes go through the currentLevelId setter, which
 * takes the depth from the village map (village.walkLevels), updates the tint and then notifies
 * listeners. Gait changes between walk and run go through getActivityAlternatives, which inserts a
 * transition clip; getSpeedForAnimation then blends the speed across that clip, and SpeedCurve
 * rewrites walkSpeed from a run-to-walk ratio. hide resets both the pose and the level.
 */
package app.animal

import animation.transition.Transition
import util.DirectionMath
import math.Geometry
import landscape.LandscapeView
import level.LevelInfo.LevelId
import app.level.LevelLookup
import util.RandomUtil
import app.script.ScriptSpineActor
import app.script.VillageArena
import app.script.VillageLandscape
import app.walk.VillageMap
import app.walk.WalkLevel
import rs.core.event.EventDispatcher
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor

abstract class Animal : SpineActor {
    constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.context.spineLoader))

    constructor(view: LandscapeView, obj: SpineObject) : super(view, obj)

    var animationController: ScriptSpineActor? = null

    /**
     * The script the animal's script runs in it now (its animation controller).
     */
    fun activeScript(): ScriptSpineActor? = animationController

    var currentPose: AnimalPose = AnimalPose.STAND
        set(value) {
            if (field == value) return
            field = value
        }

    /**
     * Receives the new level id on every change of currentLevelId, including a change to
     * unknown().
     */
    private val levelChangedEvent = EventDispatcher()
    var isSuspended = false

    /**
     * The explicit JVM names keep these accessors from clashing with the getter and setter that
     * the property generates.
     */
    @JvmName("suspendedOf")
    fun isSuspended(): Boolean = isSuspended

    @JvmName("suspendedTo")
    fun setSuspended(value: Boolean) {
        isSuspended = value
    }

    /**
     * The base animal throws IllegalStateException for any pose, so resolvePose only works on
     * subclasses that override this.
     */
    protected open fun buildPose(pose: AnimalPose): Transition {
        error("Poses aren't supported by this animal")
    }

    init {
        // Every speed starts at 1 until a subclass or script changes it.
        turnSpeed = 1f
        walkSpeed = 1f
        idleSpeed = 1f
        defaultSpeed = 1f
    }

    /**
     * Assigning a new non-empty level moves the animal to that level's depth and updates its tint.
     * Listeners are notified of every change, including a change to unknown().
     */
    var currentLevelId: LevelId = LevelId.unknown()
        set(value) {
            val previousLevelId = field
            if (previousLevelId == value) return
            field = value
            // Going to unknown() leaves worldZ and the tint as they were. The depth and tint are
            // set before the dispatch, so listeners already see the new depth.
            if (value != LevelId.unknown()) {
                val levelInfo = levelMap.getLevel(value)
                worldZ = levelInfo.worldZ
                updateColorTransform()
            }
            levelChangedEvent.dispatch(value)
        }

    @JvmName("currentLevelIdTo")
    fun setCurrentLevelId(value: LevelId) {
        currentLevelId = value
    }

    @JvmName("currentPoseTo")
    fun setCurrentPose(value: AnimalPose) {
        currentPose = value
    }

    override val animationNames: Set<String>
        get() = super.animationNames + setOf("run/walk_run", "run/run_walk")

    val village: VillageArena
        get() = (landscape as VillageLandscape).arena

    fun resolvePose(pose: AnimalPose): Transition = buildPose(pose)

    val secondaryTrack: SpineTrackEntry?
        get() = tracks[1]

    val requireSecondaryTrack: SpineTrackEntry
        get() = checkNotNull(secondaryTrack)

    fun requireSecondaryTrack(): SpineTrackEntry = requireSecondaryTrack

    protected fun computeInertiaOffset(animName: String, speed: Float, weight: Float): Float {
        // Returns 0 when the running script is not a WalkScript. Example: speed 2, weight 1, clip
        // duration 1 s at rate 1 gives 1 × 1.5 × 1 = 1.5, or 2.025 with inertia.
        val walkScript = script as? WalkScript ?: return 0f
        val delta = speed * 0.5f
        val playbackRate = walkScript.getSpeedFor(0, animName)
        val durationSec = spine.state.getAnimationDuration(animName) * playbackRate
        val timeSec = durationSec + 0.5f
        // Throws IllegalStateException if the scaled duration is near zero.
        check(durationSec > 0.000001f) { "probably animation $animName not found" }
        val distance = delta * timeSec * weight
        return when (walkScript.scriptQueue.inertiaMode) {
            SpineActor.InertiaMode.INERTIA -> distance * 1.35f
            SpineActor.InertiaMode.NO_INERTIA -> distance
        }
    }

    val currentLevel: WalkLevel
        get() {
            val levelInfo = levelMap.getLevel(currentLevelId)
            // Throws ClassCastException if the level is not a WalkLevel.
            return levelInfo as WalkLevel
        }

    val levelMap: VillageMap
        get() = village.walkLevels

    fun requireLevelObject(levelObject: Int): WalkLevel = checkNotNull(findLevelObject(levelObject))

    fun findLevelObject(levelObject: Int): WalkLevel? {
        val visibleLevels = levelMap.getVisibleLevels()
        // Searches only the visible levels, relative to the current level. The cast throws if the
        // found level is not a WalkLevel.
        val findLevel = LevelLookup.find(visibleLevels, currentLevelId, levelObject)
        return findLevel as WalkLevel?
    }

    fun transitionTimeTo(targetLevelId: LevelId): Long {
        // Off any level there is no wait. On the target level the wait is RandomUtil.randomInt(1,
        // 5) × 1000.
        if (currentLevelId == LevelId.unknown()) {
            return 0L
        }
        if (currentLevelId == targetLevelId) {
            val delay = RandomUtil.randomInt(1, 5)
            return delay * 1000L
        }
        // Example: worldZ 3 and 1 give a distance of 2, and 2 / 0.1 gives 20.
        val distance = kotlin.math.abs(levelMap.getLevel(targetLevelId).worldZ - levelMap.getLevel(currentLevelId).worldZ)
        return (distance / 0.1f).toLong()
    }

    override fun getSpeedForAnimation(name: String, t: Float): Float {
        val speed = walkSpeed * speedFactor
        if (name == "run/walk_run") {
            // Blends from the walk speed toward runSpeed. Example: walkSpeed 1, speedFactor 1 and
            // runSpeed 3 give 2 when smooth(t) is 0.5; run_walk blends the other way.
            return speed + (Geometry.smooth(t) * (runSpeed - speed))
        }
        if (name == "run/run_walk") {
            return runSpeed + (Geometry.smooth(t) * (speed - runSpeed))
        }
        // A gait other than the run (a walk-through's canter or trot) has no speed rule of its own:
        // its clips carry the animal as its walk's do, at its walk speed times the gait's factor.
        val gait = gait
        if (gait != null && gait.name != "run" && name.startsWith(gait.name + "/")) {
            return speed
        }
        return super.getSpeedForAnimation(name, t)
    }

    /**
     * The speeds a gait change runs between: the walk and the run.
     */
    @get:JvmName("speedCurveOf")
    val speedCurve = SpeedCurve()

    fun getSpeedCurve(): SpeedCurve = speedCurve

    inner class SpeedCurve {
        /**
         * The run's speed in walks: the run speed over the walk speed at the speed factor.
         */
        fun factor(): Float = runSpeed / (walkSpeed * getSpeedFactor())

        /**
         * Makes the run value walks: the walk speed is set from the run speed.
         */
        fun setValue(value: Float) {
            // Example: runSpeed 3 with a value of 2 gives walkSpeed 1.5. The speed factor is not
            // applied here. A value of 0 gives an infinite float, not an exception.
            walkSpeed = runSpeed / value
        }
    }

    override fun hide() {
        super.hide()
        currentPose = AnimalPose.STAND
        // Resetting the level also dispatches levelChangedEvent with unknown().
        currentLevelId = LevelId.unknown()
    }

    override fun getActivityAlternatives(cur: String, next: String): Array<String>? {
        // Only walk-to-run and run-to-walk switches get a transition clip; all other pairs go to
        // the superclass.
        when (cur) {
            "run/0", "run/default" -> when (next) {
                "walk/0", "walk/default" -> return arrayOf("run/run_walk")
            }
            "walk/0", "walk/default" ->  when (next) {
                "run/default", "run/0" -> return arrayOf("run/walk_run")
            }
        }
        return super.getActivityAlternatives(cur, next)
    }

    override fun updateLeadingLeg() {
        val mainEntry = tracks[0] ?: return
        // Gives the fraction of the current loop. Example: trackTime 4.5 over a duration of 2
        // gives 0.25. A zero duration gives NaN, which fails both comparisons and so selects 2.
        val progress = (mainEntry.trackTime / mainEntry.trackDuration) % 1f
        val activity = trackAnims[0]
        val frameIndex = if (
            activity == buildActivityName("default")
            || activity == buildActivityName("0")
        ) {
            // In the looping clips, 2 is chosen before 0.3 and from 0.6 on, and 1 in between.
            if (progress < 0.3 || !(progress < 0.6)) 2 else 1
        } else if (
            activity == buildActivityName("start")
            || activity == buildActivityName("end")
        ) {
            2
        } else if (
            activity == buildActivityName("start_left")
        ) {
            1
        } else if (
            activity == buildActivityName("start_right")
            || activity == buildActivityName("end_left")
        ) {
            2
        } else if (
            activity == buildActivityName("end_right")
            || activity == buildActivityName("turn")
        ) {
            1
        } else if (
            activity == buildActivityName("run_walk")
            || activity == "idle/default"
        ) {
            2
        } else {
            2
        }
        // The back view (direction 2) uses the frame index unmirrored.
        setFrameIndex(if (direction != 2) DirectionMath.opposite(frameIndex) else frameIndex)
    }

    override fun getFrameFactor(i: Int): Float {
        val toStandDir = toStandDirection(i)
        // Gives 0.5 only when toStandDirection(i) is 1, and 0 otherwise.
        return if (toStandDir == 1) 0.5f else 0f
    }

    /**
     * Whether the animal is on one of the village's walk levels.
     */
    val isOnLevel: Boolean
        get() = currentLevelId != LevelId.unknown()

    private var canRun = false

    /**
     * Whether the animal may run: only then does a walk-through take one of its running gaits.
     */
    fun setCanRun(value: Boolean) {
        canRun = value
    }

    fun canRun(): Boolean = canRun

    companion object
}
