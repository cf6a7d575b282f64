/*
 * Drives a Spine-animated village human by mapping walk clip names to heading angles and speeds,
 * and by chaining turn clips between headings. Track 0 holds the body clip. onAnimationStarted
 * reacts to it by starting or clearing the hand track 1 and the head tracks 3 and 4, and
 * updateHead steers track 4 toward a target actor. Skin, skeleton and tint follow fields that
 * setBaseAnim, setSkeleton, setTinted and landscape context changes refresh, and the dark state
 * swaps in altAnim. A carried item is remembered in carriedItem and carryHand, so setDirection can
 * detach it and reattach it to the mirrored hand slot. Several methods need the current script to
 * be an ActorUtil and return early when it is not.
 */
package village.action

import angle.AngleConverter
import time.Clock
import util.DebugFlags
import util.DirectionMath
import landscape.LandscapeView
import app.milking.DualActorScript
import text.IndexedNames
import app.scene.SceneNames.INSTANCE as SceneNames
import app.script.ScriptSpineActor
import app.script.VillageArena
import app.script.VillageLandscape
import util.RandomUtil
import math.Geometry
import geom.Vector2
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import spine.actor.SpineActor
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Subclasses supply the ease windows, the home-in task and the per-index animation pairs; the init
 * block below fixes the movement tuning for every human.
 */
abstract class VillageHumanActor(landscapeView: LandscapeView) : SpineActor(landscapeView) {
    /**
     * playFootstep dispatches 0 for "step", 1 for "step_left" and 2 for "step_right", and it does
     * so before any check on the script or sound.
     */
    val stepSignal = Signal<Int>()

    /**
     * onAnimationStarted starts a head clip only in RANDOM and RANDOM_FORWARD. In NONE and TARGET
     * it leaves track 3 as it is. updateHead falls back to RANDOM when idleCountdown runs out.
     */
    enum class HeadMode { NONE, RANDOM, RANDOM_FORWARD, TARGET }

    /**
     * The cast runs on first access and throws ClassCastException if the landscape is not a
     * VillageLandscape.
     */
    val arena: VillageArena by lazy { (landscape as VillageLandscape).arena }

    @JvmName("arenaOf")
    fun getArena(): VillageArena = arena
    /**
     * Seeded once from Clock.now() on first use. Only playHeadForward draws from it;
     * playHeadVariation uses Random.Default.
     */
    private val randomSource: Random by lazy { createRandomSource() }

    /** When false, no transition alternatives are offered. */
    var walkEnabled = true
        private set

    /**
     * Empty by default, so refreshSkin swaps no base skin for altAnim until a subclass fills this
     * list.
     */
    var altAnimNames = arrayOf<String>()
    /**
     * applyTint writes the colour transform to each slot named here. The list is empty during
     * init, so tinting only reaches slots once it is filled.
     */
    var tintedSlots = arrayOf<String>()
    /**
     * setSkeleton looks up the new skeleton name here; a name with no entry gives variant 1.
     */
    protected var skeletonIndexMap: Map<String?, Int> = emptyMap()

    /** Mix duration of the empty head animation. */
    var mixDuration = 0.3f
        private set

    /**
     * pivot is copied when the item is added, so later changes to the caller's vector do not move
     * the attachment.
     */
    class CarryItem(val name: String, val carryType: Int, val pivot: Vector2, val angleOffset: Float)

    /**
     * addCarryItem sets this; dropItem clears it only when the dropped name matches.
     */
    var carriedItem: CarryItem? = null
        private set
    /**
     * 0 means no hand. Because the setter is public, this can be non-zero while carriedItem is
     * null, and hasCarry() then reports true.
     */
    var carryHand: Int = 0
    fun hasCarry() = carriedItem != null || carryHand != 0
    /**
     * Both are used only for carry type 4, where attachCarryItem's checkNotNull throws unless
     * setCarrySlotBone ran first.
     */
    private var carrySlot: String? = null
    private var carryBone: String? = null

    /**
     * easeStart is the lower bound of the ease-in window, and easeMin..easeMax is the window the
     * ease-out maps progress onto.
     */
    abstract val easeStart: Float
    abstract val easeMin: Float
    abstract val easeMax: Float

    /**
     * Changed only through setBaseAnim, which refreshes the skin when the value differs.
     */
    var baseAnim: String? = null
        private set

    /** Alternative skin for the base skins listed in altAnimNames. */
    var altAnim: String? = null

    @JvmName("altAnimTo")
    fun setAltAnim(value: String?) {
        altAnim = value
    }

    /**
     * The skin last passed to setSkin, which may be altAnim rather than baseAnim.
     */
    var skinName: String? = null
        private set

    /**
     * While null after a change, setSkeleton has loaded "grandpa.skel".
     */
    var skeletonName: String? = null
        private set

    /**
     * Which of skeletonFiles (counting from 1) is the active skeleton.
     */
    var skeletonVariant = 1
        private set

    @JvmName("skeletonVariantTo")
    private fun setSkeletonVariant(variant: Int) {
        skeletonVariant = variant
    }

    /**
     * Tuning values the subclasses set with their speeds and delays.
     */
    var turnDelay = 0f
    private var stepLength = 0f

    fun setStepLength(value: Float) {
        stepLength = value
    }

    var desiredScaleX = 1f

    var pairScene: DualActorScript? = null
    /**
     * Starts false so that setTinted(true) in init counts as a change and records the flag.
     */
    private var tinted = false
    /**
     * updateHead subtracts each delta from this. At zero or below it switches the head back to
     * RANDOM.
     */
    private var idleCountdown = 0
    var headTarget: Actor? = null
    var headMode = HeadMode.RANDOM
        private set
    private val layerCount = 8
    private var homeAnimNames: HomeAnimNames? = null

    fun getHomeAnimNames(): HomeAnimNames? = homeAnimNames

    fun setHomeAnimNames(value: HomeAnimNames?) {
        homeAnimNames = value
    }

    /**
     * The two-actor scene this human is set to take part in (null: none).
     */
    fun setInteraction(script: DualActorScript?) {
        pairScene = script
    }

    /**
     * A camera's flash lights the human up (the light colour transform) while on.
     */
    fun setFlash(on: Boolean) {
        useLightTransform = on
    }

    /**
     * Direction 1 is the unmirrored case for carry slots, carry clip sides, leg frames and head
     * aim; any other value mirrors through DirectionMath.opposite.
     */
    override fun getDirection(): Int {
        return super.getDirection()
    }

    /**
     * hasCarry() is also true when only carryHand is non-zero, in which case checkNotNull throws.
     * Type 3 has no side variant, and any type other than 1, 2 or 3 throws. The side is mirrored
     * when the direction is not 1.
     */
    fun getCarryAnimName(): String {
        if (hasCarry()) {
            val type = checkNotNull(carriedItem).carryType
            if (type == 3) {
                return "hand_carry"
            }
            val animType = when (type) {
                1 -> "hand_carry"
                2 -> "hand_lowered"
                else -> error("carry type=$type is unexpected")
            }
            val side = if (getDirection() == 1) this.carryHand else DirectionMath.opposite(this.carryHand)
            val dirName = DirectionMath.toName(side)
            // For example, type 2 with direction 1 gives "hand_lowered_" followed by
            // DirectionMath.toName(carryHand).
            return animType + "_" + dirName
        } else {
            return "default"
        }
    }

    /**
     * tintedSlots is still empty while this runs, so setTinted mostly records the flag. onSpineLoaded
     * applies it to the slots.
     */
    init {
        this.turnSpeed = 50f
        this.alphaSpeed = 2.2f
        this.movementSpeed = 5f
        this.directionMode = DirectionMode.BY_ANIMATION
        this.scaleY = 10f
        setTinted(true)
    }

    abstract fun createHomeInTask(): ActorUtil.Task?

    fun setHeadVariation(type: HeadMode, target: Actor? = null, countdown: Int = Int.MAX_VALUE) {
        this.headMode = type
        this.headTarget = target
        this.idleCountdown = countdown
    }

    /**
     * Matching is by substring and the first hit wins, so earlier, shorter patterns shadow later
     * ones that contain them; a plain direction ("/45") matches only at the name's end, before any
     * transition pattern is tested. Transitions interpolate over time/duration. For example,
     * "/0_to_45" at time 0.5 of 1.0 gives 22, and "/90_to_45" at 0.25 of 1.0 gives 79. "from"
     * directions give negative angles.
     */
    private fun animToAngle(anim: String, suffix: String, time: Float, duration: Float): Int {
        // The nesting reads inside out: a name ending in "/45" or "/diagonal_walk_45" returns 45
        // at the end, and "/from_45" or "/diagonal_walk_from_45" returns -45, before any other
        // pattern is tried.
        if (!(anim.endsWith("/45" + suffix)) && !(anim.endsWith("/diagonal_walk_45" + suffix))) {
            if (anim.endsWith("/90" + suffix)) {
                return 90
            }
            if (!(anim.endsWith("/from_45" + suffix)) && !(anim.endsWith("/diagonal_walk_from_45" + suffix))) {
                if (anim.endsWith("/from_90" + suffix)) {
                    return -90
                }
                if (anim.contains("/0_to_45" + suffix)) {
                    val angle = (time / duration * 45.0f)
                    return angle.toInt()
                }
                if (anim.contains("/0_to_from_45" + suffix)) {
                    val angle = (time / duration * 45.0f)
                    return -angle.toInt()
                }
                if (anim.contains("/45_to_0" + suffix)) {
                    val angle = (1.0f - time / duration) * 45
                    return angle.toInt()
                }
                if (anim.contains("/from_45_to_0" + suffix)) {
                    val angle = (1.0f - time / duration) * 45
                    return -angle.toInt()
                }
                if (anim.contains("/0_to_90" + suffix)) {
                    val angle = time / duration * 90
                    return angle.toInt()
                }
                if (anim.contains("/0_to_from_90" + suffix)) {
                    val angle = time / duration * 90
                    return -angle.toInt()
                }
                if (anim.contains("/90_to_0" + suffix)) {
                    val angle = (1.0f - time / duration) * 90
                    return angle.toInt()
                }
                if (anim.contains("/from_90_to_0" + suffix)) {
                    val angle = (1.0f - time / duration) * 90
                    return -angle.toInt()
                }
                if (anim.contains("/45_to_90" + suffix)) {
                    val angle = time / duration * 45
                    return angle.toInt() + 45
                }
                if (anim.contains("/from_45_to_from_90" + suffix)) {
                    val angle = time / duration * 45
                    return -45 - angle.toInt()
                }
                if (anim.contains("/90_to_45" + suffix)) {
                    val angle = time / duration * 45
                    return 90 - angle.toInt()
                }
                if (anim.contains("/from_90_to_from_45" + suffix)) {
                    val angle = time / duration * 45
                    return angle.toInt() - 90
                }
                if (anim.contains("/45_to_flip_45" + suffix)) {
                    // This rises to 90 at mid-clip and is 45 at both ends. For example, time 0.25
                    // of 1.0 gives 90 - 0.5 * 45 = 67.
                    val angle = 90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f
                    return angle.toInt()
                }
                if (anim.contains("/from_45_to_flip_from_45" + suffix)) {
                    val angle = 90.0f - abs(time / duration - 0.5f) * 2.0f * 45.0f
                    return -angle.toInt()
                }
                if (anim.contains("/90_to_flip_45" + suffix)) {
                    val angle = time / duration * 45
                    return 90 - angle.toInt()
                }
                if (anim.contains("/from_90_to_flip_from_45" + suffix)) {
                    val angle = time / duration * 45
                    return angle.toInt() - 90
                }
                // 0 also stands for "no pattern matched". getAngleByAnimation treats it as the cue
                // to try the next suffix, so a straight "/0" walk ends at 0 after all suffixes are
                // tried.
                return 0
            }
            return -45
        }
        return 45
    }

    var isPaused = false

    /**
     * With an anim set the actor moves by the set's clip for its heading (ActorMove plays it).
     */
    override fun getMoveAnimationName(): String =
        if (getAnimSet()?.getAnims() != null) buildActivityName(getDirectionSuffix()) else walkName

    /**
     * "walk/start" eases in. The three end names, and any "walk/" name containing "_end", ease
     * out. Every other name uses the base speed.
     */
    override fun getSpeedForAnimation(name: String, progress: Float): Float =
        when (name) {
            "walk/start" -> easeInSpeed(progress)
            "walk/end", "walk/end_right", "walk/end_left" -> easeOutSpeed(progress)
            else -> if (name.startsWith("walk/") && name.contains("_end"))
                easeOutSpeed(progress)
            else
                super.getSpeedForAnimation(name, progress)
        }

    /**
     * Suffixes are tried in the order "", "_left", "_right", "_start", "_end", and the first
     * non-zero angle wins. For example, "walk/45_left" fails the bare "/45" test and gives 45 with
     * "_left". A real 0, such as "/0_to_45" at time 0, also falls through to the later suffixes.
     */
    override fun getAngleByAnimation(anim: String, time: Float, duration: Float): Int {

        var angle = animToAngle(anim, "", time, duration)
        if (angle == 0) {
            angle = animToAngle(anim, "_left", time, duration)
        }

        if (angle == 0) {
            angle = animToAngle(anim, "_right", time, duration)
        }
        if (angle == 0) {
            angle = animToAngle(anim, "_start", time, duration)
        }
        if (angle == 0) {
            angle = animToAngle(anim, "_end", time, duration)
        }
        return angle
    }

    /**
     * super runs first so the skeleton exists. applyTint runs after addAnimationEvents so that
     * slots a subclass lists there get the transform.
     */
    override fun onSpineLoaded() {
        super.onSpineLoaded()
        addAnimationEvents()
        applyTint()
    }

    /**
     * Runs once the skeleton is loaded: subclasses add their spine events and set up slot colours.
     */
    protected open fun addAnimationEvents() {}

    /**
     * Runs when the human is shown: subclasses pick the base skin (setBaseAnim) if none is picked
     * yet and apply it.
     */
    protected open fun applySkin() {}

    /**
     * The skin is picked after the base show has run.
     */
    override fun doShow() {
        super.doShow()
        applySkin()
    }

    /**
     * Clips worth loading ahead: the walk turns with their side variants.
     */
    open val preloadAnimations: Set<String>
        get() = (walkAnimList + walkSideAnimList).toSet()

    /**
     * The clip's length in seconds; subclasses adjust it for clips such as the walk end.
     */
    open fun getAnimDuration(animName: String): Float = spine.state.getAnimationDuration(animName)

    /**
     * Called by refreshHead right after the skin is refreshed, on every context change and stage
     * add.
     */
    protected open fun onRefresh() {}

    /**
     * A null skin is passed on as "". setToSetupPose follows so the pose is reset for the new
     * skin.
     */
    fun setSkin(skin: String?) {
        this.skinName = skin
        spine.skeleton.setSkin(skin ?: "")
        spine.skeleton.setToSetupPose()
    }

    /**
     * For example, in the dark with altAnim "x" and baseAnim listed in altAnimNames, the skin
     * becomes "x". Otherwise it is baseAnim, which may be null.
     */
    private fun refreshSkin() {
        val base = this.baseAnim
        val actualSkin = if (context.state.isDark() && altAnim != null
            && base in altAnimNames
        ) {
            altAnim
        } else {
            base
        }
        setSkin(actualSkin)
    }

    private fun refreshHead() {
        refreshSkin()
        onRefresh()
    }

    /**
     * Only the fourth value changes: 1 when tinted and 0 when not. The same array goes to every
     * slot in tintedSlots.
     */
    private fun applyTint() {
        val alpha = if (tinted) 1.0f else 0.0f
        val transform = floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f)
        tintedSlots.forEach { slot -> spine.setSlotColorTransform(slot, transform) }
    }

    private fun createRandomSource(): Random {
        return Random(Clock.now())
    }

    abstract fun createAnimTrack(index: Int): Pair<String, String>?

    override fun onAnimationStarted(trackIndex: Int, data: AnimParams, entry: SpineTrackEntry?) {
        val script = currentScript as? ActorUtil ?: return
        val trackAnim = trackAnims[trackIndex]
        val mainEntry = tracks[0]

        if (trackIndex == 0) {
            if (mainEntry != null && data.name.startsWith(walkName)) {
                mainEntry.setListener { state, track, trackEntry, eventName ->
                    handleStepEvent(state, track, trackEntry, eventName)
                }
            }

            val handAnim = script.handAnimFor(data.name)
            if (mainEntry != null && handAnim != "") {
                if (data.startOnEvent) {
                    mainEntry.setListener { state, track, trackEntry, eventName ->
                        playAnimEvent(script, data, handAnim, state, track, trackEntry, eventName)
                    }
                } else {
                    // Without startOnEvent, the hand clip starts at once on track 1 as a
                    // non-looping clip.
                    script.trackController.play(1, data.copy(handAnim, isCycle = false, delay = Float.NaN, isKeepMixDuration = false))
                }
            } else {
                // A body clip with no hand clip fades track 1 out over 0.2 s.
                script.trackController.clearTrack(1, 0.2f)
            }

            if (mainEntry != null && script.hasHeadAnims(data.name)) {
                val trackHeadGroup = script.headGroupFor(trackAnim)
                val headGroup = script.headGroupFor(data.name)
                // A new head clip starts only when track 3 is empty, or when both head groups are
                // known and differ. Otherwise the current head clip keeps running.
                if (trackAnims[3].isEmpty() || trackHeadGroup != null && headGroup != null && headGroup != trackHeadGroup) {
                    when (this.headMode) {
                        HeadMode.NONE -> return
                        HeadMode.RANDOM_FORWARD -> {
                            this.playHeadForward()
                            return
                        }
                        HeadMode.RANDOM -> {
                            this.playHeadVariation(true)
                            return
                        }
                        HeadMode.TARGET -> return
                    }
                }
                // Body clips with head animations keep tracks 3 and 4 running as they are.
                return
            }
            // Body clips without head animations fade out both head tracks.
            script.trackController.clearTrack(3, 0.08f)
            script.trackController.clearTrack(4, 0.08f)
        }
    }

    // Starts the hand track once the body track reports event 0.
    private fun playAnimEvent(script: ActorUtil, params: AnimParams, handAnim: String, state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
        // The event name is not checked, so every event on track 0 plays the hand clip again.
        if (track == 0) {
            script.trackController.play(1, params.copy(handAnim, delay = Float.NaN, isKeepMixDuration = false))
        }
    }

    private fun handleStepEvent(state: SpineAnimationState, track: Int, entry: SpineTrackEntry, eventName: String) {
        // Only events reported for track 5 make a sound; other names are ignored.
        if (track == 5) {
            when (eventName) {
                "step" -> playFootstep(0)
                "step_left" -> playFootstep(1)
                "step_right" -> playFootstep(2)
            }
        }
    }

    /**
     * Progress is clamped to 0..1 and rescaled from easeStart. The square root rises quickly, so t
     * = 0.25 already gives half of fullWalkSpeed().
     */
    private fun easeInSpeed(progress: Float): Float {
        val t = progress.coerceIn(0f, 1f).let { Geometry.normalize(it, easeStart, 1f) }
        // easeIn: t^0.5
        val eased = t.pow(0.5f)
        val a = 0f
        val b = fullWalkSpeed()
        return a + (b - a) * eased
    }

    /**
     * Linear fall from fullWalkSpeed() to 0 across the easeMin..easeMax window.
     */
    private fun easeOutSpeed(progress: Float): Float {
        // For example, if progress sits halfway through the easeMin..easeMax window, the speed is
        // half of fullWalkSpeed().
        val t = progress.coerceIn(0f, 1f).let { Geometry.normalize(it, easeMin, easeMax) }
        val a = fullWalkSpeed()
        val b = 0f
        return a + (b - a) * t
    }

    /**
     * The speed of the full walk the start clip eases into and the end clips ease out of.
     */
    private fun fullWalkSpeed(): Float = walkSpeed * getSpeedFactor()

    /**
     * The step signal fires even without a ActorUtil; only the sound needs one.
     */
    private fun playFootstep(step: Int) {
        stepSignal.dispatch(step)
        val script = currentScript as? ActorUtil
        // A scene that keeps its human in place (sitting, say) is not heard stepping.
        if (script?.isMoving() == false) {
            return
        }
        // Without an ActorUtil the safe calls skip the sound, but the signal above has already
        // fired.
        script?.soundHelper?.loadSound(RandomUtil.pick(footstepSounds) + ".ogg")
    }

    /**
     * Setting the same value again does nothing, so the skeleton is not reset to its setup pose
     * needlessly.
     */
    fun setBaseAnim(value: String?) {
        if (baseAnim != value) {
            baseAnim = value
            refreshSkin()
        }
    }

    protected fun setSkeletonIndexMapping(value: Map<String?, Int>) {
        this.skeletonIndexMap = value
    }

    /**
     * Used by carry type 4 in attachCarryItem for both the slot and the bone.
     */
    fun setCarrySlotBone(slotName: String, boneName: String) {
        this.carrySlot = slotName
        this.carryBone = boneName
    }

    /**
     * setSkeleton(null) loads "grandpa.skel" if another skeleton was set. setBaseAnim(null) then
     * refreshes the skin with no base.
     */
    override fun hide() {
        super.hide()
        setSkeleton(null)
        setBaseAnim(null)
    }

    override fun doExited() {
        hide()
    }

    /**
     * Kept in a field so doStageRemoved removes the same listener instance that doStageAdded
     * registered.
     */
    private val onContextChange = EventListener<DeltaEvent> { refreshHead() }

    /**
     * refreshHead runs at once, so the skin matches the current context before the first change
     * event arrives.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        landscape.context.onChange.add(onContextChange)
        refreshHead()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        landscape.context.onChange.remove(onContextChange)
    }

    val directionSuffix: String
        @JvmName("directionSuffixOf") get() = getDirectionSuffix()

    /**
     * 45 and 135 both give "45", and 225 and 315 give "from_45". 180 and any other angle fall back
     * to "0".
     */
    fun getDirectionSuffix(): String {
        return when (getCurrentDirectedAngle()) {
            0 -> "0"
            45, 135 -> "45"
            90 -> "90"
            225, 315 -> "from_45"
            270 -> "from_90"
            else -> "0"
        }
    }

    /**
     * distance = speed/2 * duration * timeScale * factor. For example, speed = 2, a 1 s clip at scale 1 and
     * factor = 100 give 100, or 135 with inertia. A duration of 1e-6 s or less throws, which covers a
     * missing clip or a zero time scale.
     */
    protected fun computeAnimDuration(animName: String, speed: Float, factor: Float): Float {
        // Without an ActorUtil the distance is 0 and the duration check is skipped.
        val script = currentScript as? ActorUtil ?: return 0.0f
        val half = speed * 0.5f
        val duration = spine.state.getAnimationDuration(animName) * script.getSpeedFor(0, animName)
        check(duration > 1e-06f) {
            "probably animation $animName not found, skeleton=${spine.skelHash}, loaded=${spine.isLoaded}"
        }
        val distance = half * duration * factor
        return when (script.scriptQueue.inertiaMode) {
            SpineActor.InertiaMode.INERTIA -> distance * 1.35f
            SpineActor.InertiaMode.NO_INERTIA -> distance
        }
    }

    /**
     * Only these exact names match, and side variants return null. Callers then fall back to
     * "tracks/head2/0/".
     */
    private fun headTrackFor(anim: String): String? {
        return when (anim) {
            "walk/0" -> "tracks/head2/0/"
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/45" -> "tracks/head2/45/"
            "walk/90" -> "tracks/head2/90/"
            "walk/from_90" -> "tracks/head2/from_90/"
            "walk/0_to_45" -> "tracks/head2/45/"
            "walk/90_to_90" -> "tracks/head2/45/"
            "walk/45_to_90" -> "tracks/head2/90/"
            "home_in/direct", "home_in/scene" -> "tracks/head2/0/"
            else -> null
        }
    }

    /**
     * cur and next are direction suffixes or walk clip names, and the result is the turn clip or
     * clips to play between them. The side suffix comes from the mirrored frame; for example, cur
     * "0" and next "45" give "0_to_45" plus that suffix.
     */
    override fun getActivityAlternatives(cur: String, next: String): Array<String>? {
        if (!walkEnabled) return null
        val fi = DirectionMath.opposite(frame)
        val sfx = SpineActor.sideSuffix(toStandDirection(fi))
        if (cur in animationNames || cur == "0") {
            return when {
                next == "from_45" -> arrayOf("0_to_from_45$sfx")
                next == "from_90" -> arrayOf("0_to_from_90$sfx")
                next == "45" -> arrayOf("0_to_45$sfx")
                next == "90" -> arrayOf("0_to_90$sfx")
                else -> super.getActivityAlternatives(cur, next)
            }
        } else if (cur in WALK_0_TO_45_SIDES || cur == "45") {
            return if (next in animationNames || next == "0") {
                arrayOf("45_to_0$sfx")
            } else if (next == "90") {
                arrayOf("45_to_90$sfx")
            } else if (next == "from_45") {
                arrayOf("0_to_from_45$sfx")
            } else if (next == "from_90") {
                arrayOf("0_to_from_90$sfx")
            } else {
                super.getActivityAlternatives(cur, next)
            }
        } else if (cur in WALK_0_TO_FROM_45_SIDES || cur == "from_45") {
            return if (next in animationNames || next == "0") {
                arrayOf("from_45_to_0$sfx")
            } else if (next == "from_90") {
                arrayOf("from_45_to_from_90$sfx")
            } else if (next == "45") {
                arrayOf("0_to_45$sfx")
            } else if (next == "90") {
                arrayOf("0_to_90$sfx")
            } else {
                null
            }
        } else if (cur in WALK_0_TO_90_SIDES || cur == "90") {
            return if (next == "from_90") {
                arrayOf("90_to_0$sfx")
            } else if (next == "from_45") {
                arrayOf("45_to_0$sfx")
            } else if (next in animationNames || next == "0") {
                arrayOf("90_to_0$sfx")
            } else if (next == "45") {
                arrayOf("90_to_45$sfx")
            } else {
                super.getActivityAlternatives(cur, next)
            }
        } else if (cur in WALK_FROM_45_TO_FROM_90_SIDES || cur in WALK_0_TO_FROM_90_SIDES || cur == "0_to_from_90" || cur == "from_90") {
            return if (next in animationNames || next == "0") {
                arrayOf("from_90_to_0$sfx")
            } else if (next == "from_45") {
                arrayOf("from_90_to_from_45$sfx")
            } else if (next == "90") {
                // From_90 to 90 passes through 0 with two clips, and neither carries the side
                // suffix.
                arrayOf("from_90_to_0", "0_to_90")
            } else {
                super.getActivityAlternatives(cur, next)
            }
        } else if (cur == "90_to_flip_45") {
            // After a flip turn only a return to "0" is mapped, with no side suffix.
            return if (next == "0") {
                arrayOf("45_to_0")
            } else {
                super.getActivityAlternatives(cur, next)
            }
        } else if (cur == "from_90_to_flip_from_45") {
            return if (next == "0") {
                arrayOf("from_45_to_0")
            } else {
                super.getActivityAlternatives(cur, next)
            }
        } else {
            return super.getActivityAlternatives(cur, next)
        }
    }

    /**
     * once = true plays one head clip once; on completion it restarts with false, which loops. The
     * path falls back from the animation set, to the body clip's head track, to "tracks/head2/0/".
     */
    private fun playHeadVariation(once: Boolean) {
        val script = currentScript as? ActorUtil ?: return
        if (!script.headEnabled) return
        val animSet = animSet
        var path = if (animSet != null) {
            animSet.path + "/tracks/head/" + getDirectionSuffix() + "/"
        } else null
        if (path == null) {
            path = headTrackFor(trackAnims[0])
        }
        if (path == null) {
            path = "tracks/head2/0/"
        }
        val anim = path + listOf("head_left", "head_right").random(Random.Default)
        if (script.spineObject.state.hasAnimation(anim)) {
            val headAnim = trackAnims[3].substringAfterLast('/')
            // An empty animation is queued on track 3 with mixDuration, so the previous head clip
            // fades before the new one plays.
            script.spineObject.state.addEmptyAnimation(3, mixDuration, script.mixFor(headAnim))
            val entry = script.trackController.play(3, AnimParams(anim, isClearTracks = false, isCycle = !once, isSmoothChange = false, mixDuration = script.mixFor("head"), delay = Float.NaN, isKeepMixDuration = false))
            if (entry != null) {
                entry.runOnComplete {
                    playHeadVariation(false)
                }
            } else {
                return
            }
        } else {
            // A missing clip is logged only when the path is not the fallback and the actor's own
            // state also lacks it. Track 3 is cleared either way.
            if (path != "tracks/head2/0/" && !(spine.state.hasAnimation(anim))) {
                severe("=== ${name}: Head animation not found: $anim")
            }
            script.trackController.clearTrack(3, 0.08f)
        }
        // This is reached unless play returned null, in which case track 4 is left as it was.
        script.trackController.clearTrack(4, 0.08f)
    }

    /**
     * Bridges from the current track 3 clip to trackIds[1], then queues a random next clip.
     * trackIds[3] is reached and left through trackIds[2] both ways. Completion calls this method
     * again, so the head keeps cycling until another clip replaces track 3.
     */
    private fun playHeadForward() {
        val script = currentScript as? ActorUtil ?: return
        if (!script.headEnabled) return
        val forwardAnim = SceneNames.trackIds[1]
        // pick maps only to [0], [2] or [3], so one branch below always attempts a play.
        val pick = this.randomSource.nextInt(3)
        val nextAnim = when (pick) {
            0 -> SceneNames.trackIds[0]
            1 -> SceneNames.trackIds[2]
            else -> SceneNames.trackIds[3]
        }
        val currentAnim = this.trackAnims[3]
        if (currentAnim == SceneNames.trackIds[0]) {
            script.trackController.play(3, AnimParams(forwardAnim, isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = script.mixFor(currentAnim), delay = Float.NaN, isKeepMixDuration = false))
        } else if (currentAnim == SceneNames.trackIds[2]) {
            script.trackController.play(3, AnimParams(currentAnim, isClearTracks = false, isCycle = true, isSmoothChange = true, mixDuration = script.mixFor(currentAnim), delay = Float.NaN, isKeepMixDuration = false))
            script.trackController.play(3, AnimParams(forwardAnim, isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = 0.0f, delay = Float.NaN, isKeepMixDuration = false))
        } else if (currentAnim == SceneNames.trackIds[3]) {
            script.trackController.play(3, AnimParams(currentAnim, isClearTracks = false, isCycle = true, isSmoothChange = true, mixDuration = script.mixFor(currentAnim), delay = Float.NaN, isKeepMixDuration = false))
            script.trackController.play(3, AnimParams(SceneNames.trackIds[2], isClearTracks = false, isCycle = true, isSmoothChange = true, mixDuration = 0.0f, delay = Float.NaN, isKeepMixDuration = false))
            script.trackController.play(3, AnimParams(forwardAnim, isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = 0.0f, delay = Float.NaN, isKeepMixDuration = false))
        }
        val entry: SpineTrackEntry? = if (nextAnim == SceneNames.trackIds[0]) {
            script.trackController.play(3, AnimParams(nextAnim, isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = script.mixFor(forwardAnim), delay = Float.NaN, isKeepMixDuration = false))
        } else if (nextAnim == SceneNames.trackIds[2]) {
            script.trackController.play(3, AnimParams(nextAnim, isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = script.mixFor(forwardAnim), delay = Float.NaN, isKeepMixDuration = false))
        } else if (nextAnim == SceneNames.trackIds[3]) {
            script.trackController.play(3, AnimParams(SceneNames.trackIds[2], isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = script.mixFor(forwardAnim), delay = Float.NaN, isKeepMixDuration = false))
            script.trackController.play(3, AnimParams(nextAnim, isClearTracks = false, isCycle = true, isSmoothChange = false, mixDuration = 0.0f, delay = Float.NaN, isKeepMixDuration = false))
        } else {
            null
        }
        // Throws if the track controller gives no entry for the last queued clip.
        checkNotNull(entry) { "track is null, name2=$nextAnim" }
        entry.runOnComplete {
            playHeadForward()
        }
        script.trackController.clearTrack(4, 0.08f)
    }

    /**
     * Frame 2 is the default. Walk and turn clips switch to 1 for progress 0.3 up to 0.6,
     * right-side turns swap the leg, and non-walk "start" clips use 2. For example,
     * "walk/0_to_45_right" at progress 0.45 gives leg 1, then the opposite leg.
     */
    override fun updateLeadingLeg() {
        val anim = this.trackAnims[0]
        var leg = 0
        val track = tracks[0] ?: return

        val progress = (track.trackTime / track.trackDuration).coerceIn(0.0f, 1.0f)
        var frameIndex = 2
        val isTurn = anim.contains("_to_")
        // Text after the last underscore: "walk/0_to_45_right" gives "right", while the
        // suffix-less "walk/0_to_45" gives "45".
        val side = anim.substringAfterLast("_")
        val isWalk = arrayOf<String>(this.buildActivityName("default"), this.buildActivityName("0"), this.buildActivityName("45"), this.buildActivityName("90"), this.buildActivityName("from_45"), this.buildActivityName("from_90")).contains(anim)
        val isStart = anim.contains("start")

        if (!isWalk && !isTurn) {
            if (isStart) {
                leg = 2
            }
        } else {
            // Middle of the animation shows frame 1, the rest frame 2.
            val progressD = progress.toDouble()
            leg = if (progressD < 0.3 || !(progressD < 0.6)) 2 else 1
            if (isTurn && side == "right") {
                leg = DirectionMath.opposite(leg)
            }
        }
        if (leg != 0) {
            frameIndex = leg
        }

        this.setFrameIndex(if (this.getDirection() != 1) DirectionMath.opposite(frameIndex) else frameIndex)
    }

    /**
     * The slots are rewritten only on an actual change.
     */
    fun setTinted(value: Boolean) {
        if (tinted != value) {
            tinted = value
            applyTint()
        }
    }

    /**
     * All standard carry slots are emptied whatever the name, but the fields are cleared only when
     * the name matches the carried item.
     */
    fun dropItem(itemName: String) {
        detachItem(itemName)
        if (carriedItem?.name == itemName) {
            carriedItem = null
            carryHand = 0
        }
    }

    /**
     * Only the name, type, pivot and angle offset are kept in CarryItem, and reattachCarryItem
     * passes only these. The actor, scales, start offset and depth get their defaults on reattach.
     */
    fun addCarryItem(hand: Int, carryType: Int, itemName: String, actor: Actor?, itemScaleX: Float, itemScaleY: Float,
                     pivot: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), depth: Float = 0f, angleOffset: Float = 0f) {
        this.carryHand = hand
        // CarryItem.angleOffset keeps it; reattachCarryItem passes it back as the angle offset.
        this.carriedItem = CarryItem(itemName, carryType, Vector2(pivot), angleOffset)
        attachCarryItem(hand, carryType, itemName, actor, itemScaleX, itemScaleY, pivot, startOffset, depth, angleOffset)
    }

    private fun attachCarryItem(hand: Int, carryType: Int, itemName: String, actor: Actor? = null, itemScaleX: Float = 1.0f, itemScaleY: Float = 1.0f,
                                pivot: Vector2 = Vector2(0f), startOffset: Vector2 = Vector2(0f), depth: Float = 0f, angleOffset: Float = 0f) {
        // Types 1 and 2 pick object_l for side 1 and object_r otherwise, with the side mirrored
        // away from direction 1. Type 3 uses center_obj and type 4 the configured slot and bone.
        var side = hand
        if (getDirection() != 1) {
            side = DirectionMath.opposite(side)
        }
        val slot = checkNotNull(when (carryType) {
            3 -> "center_obj"
            4 -> carrySlot
            else -> if (side == 1) "object_l" else "object_r"
        })
        val bone = checkNotNull(when (carryType) {
            3 -> "center_obj"
            4 -> carryBone
            else -> if (side == 1) "object_l" else "object_r"
        })
        // Types 3 and 4 add 0 to the offset and every other type adds 90.
        val angle = angleOffset + if (carryType == 1) 90.0f else {
            if (carryType == 3 || carryType == 4) {
                0.0f
            } else {
                90.0f
            }
        }
        // Rotate a copy of the pivot by the attach angle.
        val rotatedPivot = pivot.copy()
        // 0.017453292 converts degrees to radians. For example, pivot (10, 0) at 90 degrees
        // becomes about (0, 10).
        val sinA = sin(0.017453292f * angle)
        val cosA = cos(0.017453292f * angle)

        val x = rotatedPivot.data[0]
        val y = rotatedPivot.data[1]

        rotatedPivot.data[0] = x * cosA - y * sinA
        rotatedPivot.data[1] = x * sinA + y * cosA
        if (DebugFlags.verbose && isEntered()) {
            p("===${name}.attachItemToHand(slot=$slot bone=$bone item=$itemName angle=$angle)")
        }
        if (actor != null) {
            // A non-null actor must be a SpineActor; any other actor type throws.
            val spineActor = actor as? SpineActor ?: throw IllegalStateException("Check failed.")
            this.attachSkeletonToSlot(slot, bone, itemScaleX, itemScaleY, angle, startOffset.data[0], startOffset.data[1], rotatedPivot.data[0], rotatedPivot.data[1], depth, true, spineActor)
        } else {
            this.registerSlotAttachment(slot, bone, itemScaleX, itemScaleY, angle, startOffset.data[0], startOffset.data[1], rotatedPivot.data[0], rotatedPivot.data[1], depth, true, itemName)
        }
    }

    /**
     * Runs only on a real change. The item is detached and then reattached so it moves to the slot
     * of the mirrored hand.
     */
    override fun setDirection(direction: Int) {
        if (super.getDirection() != direction) {
            super.setDirection(direction)
            this.detachCarryItem()
            this.reattachCarryItem()
        }
    }

    /**
     * Takes a screen point 100 units along the current heading, unprojects it and subtracts the
     * world position. The normalised difference is the world-space move direction.
     */
    override fun getMoveVector(): Vector2 {
        val projector = landscape.projector
        val angle = getCurrentDirectedAngle()
        val dir = AngleConverter.toVector(angle)
        return projector.unproject(Vector2(x, y).plus(dir.times(100.0f))).minus(worldPositionXZ).normalized()
    }

    /**
     * The delta back from the end of an axisDelta step along the angle: the step leads from the
     * actor's position to that position minus the delta.
     */
    fun angle8MoveToDelta2(angle: Int, axisDelta: Float): Vector2 = angle8MoveToDelta(angle, axisDelta).times(-1f)

    /**
     * Measures how far axisDelta along world x and along world z moves on screen, then scales the
     * heading's screen direction by those lengths and unprojects. Vertical angles use the z
     * measure for both axes. Every call logs through p.
     */
    fun angle8MoveToDelta(angle: Int, axisDelta: Float): Vector2 {
        val projector = landscape.projector
        val dir = AngleConverter.toVector(angle)
        val posXy = projector.project(worldPositionXZ)
        var viewDx = projector.project(worldPositionXZ.plus(Vector2(axisDelta, 0f))).data[0] - posXy.data[0]
        val viewDy = projector.project(worldPositionXZ.plus(Vector2(0f, axisDelta))).data[1] - posXy.data[1]
        if (AngleConverter.isVertical(angle)) {
            viewDx = viewDy
        }
        val delta = projector.unproject(Vector2(posXy.data[0] + abs(viewDx) * dir.data[0],
            posXy.data[1] + abs(viewDy) * dir.data[1])).minus(worldPositionXZ)
        val worldPos = this.worldPositionXZ
        p("angle8MoveToDelta(), angle=$angle, axisDelta=$axisDelta, viewDx=$viewDx, viewDy=$viewDy, delta=$delta, pos=$worldPos, posXy=$posXy")
        return delta
    }

    /**
     * A change loads the skeleton file, null giving "grandpa.skel", then sets the mapped variant
     * and runs onSkeletonChanged.
     */
    fun setSkeleton(skeleton: String?) {
        if (skeletonName != skeleton) {
            skeletonName = skeleton
            spine.setSkeleton((skeleton ?: "grandpa") + ".skel")
            val variant = skeletonIndexMap.get(skeleton)
            this.setSkeletonVariant(variant ?: 1)
            onSkeletonChanged()
        }
    }

    /**
     * After a skeleton switch: the new skeleton's turn clips and tinted slots.
     */
    protected open fun onSkeletonChanged() {
        detectTurnAnimations()
        applyTint()
    }

    /**
     * For example, if the target lies 75 degrees off the image axis and the body angle is 0 (taken
     * as 30), the weight is (75 - 30) / 45 = 1. That plays head_left at full alpha on track 4.
     */
    fun updateHead(delta: Int) {
        val script = currentScript as? ActorUtil ?: return
        idleCountdown -= delta
        if (idleCountdown <= 0) {
            this.setHeadVariation(HeadMode.RANDOM)
            this.playHeadVariation(true)
        }
        val target = this.headTarget
        if (target != null) {
            val headTrack = headTrackFor(this.trackAnims[0])
            val headPath = headTrack ?: "tracks/head2/0/"
            val angle = script.actor.getAngleByAnimation(this.trackAnims[0])
            val baseAngle = if (abs(angle).toFloat() < 1e-06F) 30 else angle
            val origin = script.toImageSpace(script.worldPosition.plus(Vector2(0f, 50f)))
            val toTarget = script.toImageSpace(Vector2(target.worldX, target.worldZ)).minus(origin).normalized()
            // Mirrors the x component for the facing, so the same weight rule serves both
            // directions.
            val dx = toTarget.data[0] * DirectionMath.sign(this.getDirection())
            toTarget.data[0] = dx
            val weight = min(max((atan2(toTarget.data[1], toTarget.data[0]) * 57.29578f - baseAngle.toFloat()) / 45.0f, -1.0f), 1.0f)
            val side = if (weight > 0.0f) 0 else 1
            val headAnim = headPath + arrayOf("head_left", "head_right")[side]
            // The clip restarts only when the side changes; otherwise only the alpha follows the
            // weight.
            if (this.trackAnims[4] != headAnim) {
                script.trackController.play(4, AnimParams(headAnim, isClearTracks = false, isCycle = false, isSmoothChange = false, mixDuration = 0.0f, delay = Float.NaN, isKeepMixDuration = false))
            }
            val entry = this.tracks[4]
            entry?.setAlpha(abs(weight))
        }
    }

    /**
     * Throws when track 0 has no entry or no animation name. The hand clip is rebuilt from the
     * body clip's last path segment and the current carry clip name.
     */
    fun turnAround() {
        this.setDirection(DirectionMath.opposite(this.getDirection()))
        val entry = this.spine.state.getCurrent(0) ?: throw IllegalStateException("Required value was null.")
        entry.setFrame(this.getFrameForTrack(entry, this.frame))
        var animationName = entry.animationName ?: throw IllegalStateException("Required value was null.")
        animationName = animationName.substringAfterLast("/")
        this.stopAnimation(1)
        val handEntry = this.playAnimation(1, "tracks/hand/$animationName/${this.getCarryAnimName()}")
        handEntry.setFrame(this.getFrameForTrack(handEntry, this.frame))
    }

    /**
     * Uses the stored pivot and angle offset with default scales, offset and depth.
     */
    fun reattachCarryItem() {
        val item = this.carriedItem
        if (item != null) {
            attachCarryItem(this.carryHand, item.carryType, item.name, pivot = item.pivot, angleOffset = item.angleOffset)
        }
    }

    /**
     * Position and direction are set before the actor is hidden.
     */
    fun hideAtStart() {
        worldPositionXZ = arena.nav.getNode(2).position
        setDirection(2)
        setVisible(false)
    }

    /**
     * carriedItem is kept, so reattachCarryItem can restore the item afterwards.
     */
    fun detachCarryItem() {
        val item = this.carriedItem
        if (item != null) {
            detachItem(item.name)
        }
    }

    /**
     * All possible carry slots are emptied, not only the one the item used.
     */
    private fun detachItem(itemName: String) {
        val slot = this.carrySlot
        if (slot != null) {
            this.spine.removeSkeletonFromSlot(slot)
        }
        this.spine.removeSkeletonFromSlot("object_l")
        this.spine.removeSkeletonFromSlot("object_r")
        this.spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
    }

    /**
     * The script is bound to this actor first. When it has a playTarget, runScript receives a
     * GoToTargetCommand with the same tag in its place.
     */
    fun runActivity(script: ScriptSpineActor, callback: ((ScriptSpineActor) -> Unit)? = null) {
        var activity = script
        activity.bindActor(this)
        val target = activity.playTarget
        if (target != null) {
            val goScript: ScriptSpineActor = GoToTargetCommand(target)
            goScript.tag = activity.tag
            activity = goScript
        }
        this.runScript(activity, callback)
    }

    /**
     * Only 45-degree walks try flip clips, first for forward as given and then for its opposite.
     * Otherwise the direction flips instantly and onDone runs at once. The warning is skipped for
     * names containing "90".
     */
    fun flipWithAnim(forward: Boolean, nextAnim: String, onDone: () -> Unit) {
        val script = this.currentScript
        if (this.isWalking45()) {
            // The cast throws if a 45-degree walk runs under a script that is not an ActorUtil.
            val humanScript = script as ActorUtil
            val flipAnim = humanScript.resolveWalkAnim(this.trackAnims[0], forward)
            if (flipAnim != null && this.spine.state.hasAnimation(flipAnim)) {
                humanScript.playFlip(flipAnim, nextAnim, forward) { onDone() }
            } else {
                val flip = humanScript.resolveWalkAnim(this.trackAnims[0], !forward)
                if (flip != null && this.spine.state.hasAnimation(flip)) {
                    humanScript.playFlip(flip, nextAnim, !forward) { onDone() }
                } else {
                    if (!this.trackAnims[0].contains("90")) {
                        severe("=== ${name}: no way to flip from \"${this.trackAnims[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    this.setDirection(DirectionMath.opposite(this.getDirection()))
                    onDone()
                }
            }
        } else {
            severe("=== ${name}: no way to flip from \"${this.trackAnims[0]}\" to \"$nextAnim\". Animation can look weird")
            this.setDirection(DirectionMath.opposite(this.getDirection()))
            onDone()
        }
    }

    companion object {
        private val DEFAULT_SPEEDS: Array<Float> = arrayOf(50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f, 50.0f)

        /**
         * playFootstep picks one of these at random and appends ".ogg".
         */
        private val footstepSounds: Array<String> = IndexedNames.generate("footsteps", 7, 1)

        /**
         * Twelve turn clips between the five headings. They feed preloadAnimations and their side
         * variants.
         */
        private val WALK_ANIMS = listOf(
            "walk/0_to_45", "walk/0_to_from_45", "walk/0_to_90", "walk/0_to_from_90",
            "walk/45_to_0", "walk/45_to_90", "walk/90_to_0", "walk/90_to_45",
            "walk/from_45_to_0", "walk/from_45_to_from_90",
            "walk/from_90_to_0", "walk/from_90_to_from_45"
        )

        private val WALK_SIDE_ANIMS = WALK_ANIMS.map { it + "_left" } + WALK_ANIMS.map { it + "_right" }

        val walkAnimList: List<String> get() = WALK_ANIMS
        val walkSideAnimList: List<String> get() = WALK_SIDE_ANIMS

        /**
         * getActivityAlternatives matches cur against these side-variant lists.
         */
        private val WALK_0_TO_45_SIDES = arrayListOf("walk/0_to_45_left", "walk/0_to_45_right")

        private val WALK_0_TO_FROM_45_SIDES = arrayListOf("walk/0_to_from_45_left", "walk/0_to_from_45_right")

        private val WALK_0_TO_90_SIDES = arrayListOf("walk/0_to_90_left", "walk/0_to_90_right")

        private val WALK_0_TO_FROM_90_SIDES = arrayListOf("walk/0_to_from_90_left", "walk/0_to_from_90_right")

        private val WALK_FROM_45_TO_FROM_90_SIDES = arrayListOf("walk/from_45_to_from_90_left", "walk/from_45_to_from_90_right")
    }
}
