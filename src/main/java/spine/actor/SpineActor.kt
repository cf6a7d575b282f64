/*
 * Turns a Spine skeleton into a landscape actor: one load task per actor fetches the skeleton from
 * an assets archive or a download, copies it into the actor's own spine object on the landscape
 * thread, then sizes the actor and dispatches onLoad. Played animations are mirrored into five
 * track slots, and movement speed is derived from animation names, gait and activity config. The
 * content is recoloured from the landscape light whenever the context's light changes. An activity
 * state (goingActivity, activity, finished) backs reserve and the scene calls, with listener
 * notifications batched. Other actors' skeletons can ride in slots, keyed by actor name.
 */
package spine.actor

import angle.AngleConverter
import color.ColorMatrix
import util.DebugFlags
import util.DirectionMath
import common.FloatRange
import landscape.LandscapeView
import core.SpineDownloadForLandscapeTask
import geom.Vector2
import context.ContextState
import landscapecontext.LandscapeColor
import context.LandscapeContextDelta
import log.CrashLog
import names.NameHash
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.logInfo
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Shape
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ActorScript
import animation.transition.RunScriptCommand
import app.script.ScriptSpineActor
import time.Clock
import util.RandomUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.abs
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * The spine object is also passed to LandscapeActor's constructor; the secondary constructor
 * builds an empty one from the view's renderer and its landscape's spine manager, which loadAsync
 * later fills by copying a loaded skeleton into it.
 */
open class SpineActor(landscapeView: LandscapeView, val spine: SpineObject) : LandscapeActor(landscapeView, spine) {

    constructor(landscapeView: LandscapeView) : this(
        landscapeView,
        SpineObject(landscapeView.getRenderer(), landscapeView.getLandscape().getSpineManager())
    )

    /**
     * Dispatched once per actor, from the first successful load in loadAsync, after onSpineLoaded
     * has run; setup() marks an actor loaded without dispatching it.
     */
    val onLoad = Signal<SpineActor>()
    /**
     * Dispatched only through dispatchActivityChange, so changes made inside runWithCounter reach
     * listeners as one event sent afterwards.
     */
    private val onActivityChange = Signal<SpineActor>()
    /**
     * Forms the archive url in startLoading as the landscape dir url + "/" + assetName + ".zip".
     */
    var assetName = ""
    var atlasName = ""
    /**
     * Handed to both load tasks; skeletonFiles and setSkeletonFiles read and replace this same
     * array.
     */
    var texturePages = arrayOf<String>()

    /**
     * The setter acts only on a change and calls setFlipX(true) for 1 alone, so every other value,
     * the default 2 included, leaves the content unflipped; attachActor also multiplies
     * DirectionMath.sign of it into an attached skeleton's scale.
     */
    var flip = 2
        set(value) {
            if (field == value) {
                return
            }
            field = value
            setFlipX(value == 1)
        }

    /**
     * Gates applyColor: while false, no colour transform is requested or applied, so the content
     * keeps whatever colour it had.
     */
    var autoCull = true

    /**
     * Keyed by the attached actor's name; an entry's obj stays null until that actor's skeleton is
     * actually attached to a slot.
     */
    val attachments = HashMap<String, Attachment>()

    /**
     * Prefix for the speed rules, the fallback prefix of buildActivityName and the default of
     * getMoveAnimationName; getStepSpeed applies runGait only while it is exactly "run".
     */
    var walkName = "walk"
    var defaultSpeed = 1.0f

    /**
     * Lazy, so the landscape context must exist on first read (isContextEnabled); later reads
     * reuse that first state object.
     */
    val contextState: ContextState by lazy { getLandscape().getContext().state }

    /**
     * NaN means unlimited (see unlimitedWalkSpeed and isWalkSpeedUnlimited); getSpeedForAnimation
     * multiplies it by getSpeedFactor, so a NaN walk speed yields NaN for every walk animation.
     */
    var walkSpeed = 100.0f
    var runSpeed = 200.0f
    var idleSpeed = 50.0f
    var baseSpeed = 35.0f
    var turnSpeed = 20.0f
    var idleDelay = 20.0f

    /**
     * Its speed multiplies baseSpeed in getStepSpeed, but only while walkName is "run".
     */
    val runGait = Gait().apply {
        name = "run"
        speed = 1.0f
    }

    var directionMode: DirectionMode = DirectionMode.BY_DIRECTION

    /**
     * Parallel arrays indexed by track number 0 to 4; playAnimation and setAnimation write both,
     * and any track above 4 throws an index-out-of-bounds exception.
     */
    val tracks = arrayOf<SpineTrackEntry?>(null, null, null, null, null)
    val animNames = arrayOf("", "", "", "", "")

    private val metadata: Map<String, Any> = emptyMap()

    // Idle delays in milliseconds; the second range is used when the landscape context mode is 4
    var idleDelayRange = 20000L..30000L
        protected set
    private var altIdleDelayRange = 20000L..30000L

    var isMirrored = false
    /**
     * Fallbacks used only when the current gait supplies no bounds of its own
     * (getEffectiveLeftBounds, getEffectiveRightBounds).
     */
    var leftBounds: Bounds? = null
    var rightBounds: Bounds? = null
    var animSet: AnimSet? = null
    var gait: Gait? = null
    var isStanding = false

    /**
     * Set by detectTurnAnimations each time show() runs, from the skeleton loaded then.
     */
    var hasTurnAnimations = false
        private set
    var hasDiagonalAnimations = false
        private set

    /**
     * Turning it on sets walkSpeed to NaN and turning it off resets it to 100, so a walk speed set
     * earlier through setWalkSpeed is lost in either direction.
     */
    var unlimitedWalkSpeed = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            walkSpeed = if (value) Float.NaN else 100.0f
        }

    /**
     * Consulted first by getSpeedForAnimation with the animation name and its progress; a NaN
     * result lets the name rules decide.
     */
    var speedProvider: ((String, Float) -> Float)? = null

    /**
     * Gives the provider asked first for an animation's value (NaN: the name rules decide).
     */
    fun setSpeedConfig(provider: ((String, Float) -> Float)?) {
        speedProvider = provider
    }

    /**
     * Nesting depth of runWithCounter blocks; dispatchActivityChange stays silent while it is
     * above zero.
     */
    private var activityDepth = 0

    /**
     * A change recolours at once through updateColorTransform, switching applyColor between the
     * light-matrix path and the direct landscape colour.
     */
    var useLightTransform = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            updateColorTransform()
        }

    /**
     * Setting the value goingActivity holds first clears goingActivity inside the counter, so that
     * change alone notifies no one. A non-null value over a non-null one throws, so an activity
     * must be reset to null before another starts. Example: goingActivity "x", activity null;
     * activity = "x" clears goingActivity, stores "x" and dispatches once.
     */
    var activity: String? = null
        set(value) {
            if (goingActivity == value) {
                runWithCounter {
                    goingActivity = null
                }
            }
            if (field == value) {
                return
            }
            logInfo("activity=" + value + " for " + getName())
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected activity overwrite, field=" + field + ", value=" + value + " for " + getName())
            }
            field = value
            dispatchActivityChange()
        }

    /**
     * Same overwrite rule as activity: it must pass through null between two activities, or the
     * setter throws.
     */
    var goingActivity: String? = null
        set(value) {
            if (field == value) {
                return
            }
            logInfo("goingActivity=" + value + " for " + getName())
            if (value != null && field != null) {
                throw IllegalStateException("Unexpected goingActivity overwrite, field=" + field + ", value=" + value + " for " + getName())
            }
            field = value
            dispatchActivityChange()
        }

    /**
     * Setting true while already true throws, which is why stop() checks before calling
     * finishActivity; resetActivity sets it back to false.
     */
    var isActivityFinished = false
        set(value) {
            val current = field
            if (current && value) {
                throw IllegalStateException("Finishing activity for the second time for " + getName())
            }
            if (current == value) {
                return
            }
            field = value
            dispatchActivityChange()
        }

    /**
     * Set true by show() and false by hide(); only the change to false is logged.
     */
    var isActive = false
        set(value) {
            if (field != value) {
                field = value
                if (!value) {
                    logInfo("hidden")
                }
            }
        }

    /**
     * Set by hide() and cleared by show().
     */
    var isExited = false

    /**
     * Holds a direction-like value rather than a frame index: getLookSuffix, applyLookFrame and
     * getFrameFactor read it, and resetLook sets it to 0.
     */
    var frame = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
        }

    var isTrackLogging = false
        private set

    /**
     * Set by the first ready callback of loadAsync or by setup(); onLandscapeContextChange updates
     * attachments only once it is true.
     */
    var isLoaded = false
        private set

    /**
     * Created by restartIdleTimer and polled by tick; null while no idle is pending, including
     * after it fires.
     */
    private var idleTimer: Clock.Deadline? = null

    /**
     * seize stores the callback; release runs it once and clears it, and hide() releases first so
     * a seized actor's callback always runs on hide.
     */
    var isSeized = false
        private set
    private var releaseCallback: (() -> Unit)? = null

    var atlasOverride: String? = null
    /**
     * When set, computeBounds measures the skeleton posed in this looping animation instead of its
     * plain bounds.
     */
    var boundsAnimation: String? = null
    /**
     * computeBounds puts this skin on only while the skeleton's current skin name is "", and
     * restores that afterwards.
     */
    var boundsSkin: String? = null

    /**
     * Kept after it finishes, so later loadAsync calls reuse it rather than download again;
     * dispose cancels it.
     */
    private var loadTask: Task? = null

    var shape: Shape? = null

    private var showPivot = false

    /**
     * Set on the child by attachActor and cleared by detachActor; detach() and hasParentActor read
     * it.
     */
    private var parentActor: SpineActor? = null

    var customScaleX = 0.0f
    var customScaleY = 0.0f

    init {
        setInteractive(true)
        toDisposeOnExit = false
    }

    /**
     * Cancels a pending load; the step the finish handler posts also checks isDisposed, so a
     * skeleton arriving after dispose is never copied.
     */
    override fun dispose() {
        super.dispose()
        loadTask?.cancel()
        loadTask = null
    }

    /**
     * Subscribes to context changes and to the pivot debug flag; doRemoved removes the same two
     * method references.
     */
    override fun doAdded() {
        super.doAdded()
        spine.setPlaying(isPlay())
        landscapeView.getContext().onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        DebugFlags.getShowActorPivots().add(::onShowActorPivotsChange)
    }

    /**
     * Does nothing while content is not a SpineObject; a ScriptSpineActor script is told about the
     * play change.
     */
    override fun doPlayChange(play: Boolean) {
        if (content !is SpineObject) return
        spine.setPlaying(isPlay())
        (getScript() as? ScriptSpineActor)?.onPlayingChanged(play)
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.getContext().onChange.remove(::onLandscapeContextChange)
        DebugFlags.getShowActorPivots().remove(::onShowActorPivotsChange)
    }

    override fun exited() {
        super.exited()
    }

    override fun isVisible(): Boolean = super.isVisible()

    /**
     * Recolours only when becoming visible while on a stage, so hidden or detached actors skip
     * colour work until shown.
     */
    override fun setVisible(visible: Boolean) {
        if (super.isVisible() != visible) {
            super.setVisible(visible)
            if (visible && getStage() != null) {
                updateColorTransform()
            }
        }
    }

    /**
     * When the idle deadline passes the timer is dropped; an unseized actor with no activity and
     * no script loads if needed and runs doIdle with the deadline in seconds (25000 ms gives 25.0)
     * without re-arming, so doIdle or its callers must restart it. Otherwise the timer is re-armed
     * to try again; a seized actor gets no new timer.
     */
    override fun tick(delta: Long) {
        super.tick(delta)
        val timer = idleTimer
        if (timer != null && timer.isDue()) {
            idleTimer = null
            if (!isSeized) {
                if (activity == null && getScript() == null) {
                    loadAsync { doIdle(timer.getDuration() / 1000.0f) }
                    return
                }
                restartIdleTimer()
            }
        }
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        val delta = event?.delta as LandscapeContextDelta
        // Only whole-context or light changes matter here; other deltas leave colours and
        // attachments untouched.
        if (!delta.all && !delta.light) {
            return
        }
        updateColorTransform()
        if (isLoaded) {
            updateAttachments()
        }
    }

    private fun onShowActorPivotsChange(value: Boolean) {
        updateVisualPivot()
    }

    /**
     * Acts only on skeletons with a "pivot" slot, showing "spot_red" when either the global debug
     * flag or this actor's showPivot is on and the "" attachment otherwise.
     */
    private fun updateVisualPivot() {
        if (spine.getSkeleton().hasSlot("pivot")) {
            spine.setAttachment("pivot", if (!DebugFlags.getShowActorPivots().getValue() && !showPivot) "" else "spot_red")
        }
    }

    /**
     * Colours the actor as the landscape's light has it at its depth; an actor with colours of its
     * own (applyColor) gets them here.
     */
    open fun updateColorTransform() {
        applyColor()
    }

    /**
     * Distance is world z over the projection depth, e.g. z 500 at depth 1000 gives 0.5. The light
     * path tints the transform white and multiplies it by a light matrix built from getContext()
     * with "light"; the other path writes the landscape colour straight into the transform. Either
     * way the transform is applied to the content afterwards.
     */
    open fun applyColor() {
        if (autoCull) {
            val distance = getWorldZ() / landscapeView.getProjection().depth
            val transform = content.requestColorTransform()
            if (useLightTransform) {
                val light = ColorMatrix.create()
                LandscapeColor.apply(getContext(), light, distance, "light")
                ColorMatrix.tint(transform, 0xFFFFFF)
                ColorMatrix.multiply(transform, light, transform)
            } else {
                LandscapeColor.apply(landscapeView.getContext(), transform, distance)
            }
            content.applyColorTransform()
        }
    }

    private fun dispatchActivityChange() {
        // Listeners are notified only once the outermost batch of changes is done
        if (activityDepth == 0) {
            onActivityChange.dispatch(this)
        }
    }

    /**
     * Raises activityDepth while block runs so the activity setters inside it skip their dispatch;
     * enterGoingActivity and resetActivity dispatch once afterwards.
     */
    private fun runWithCounter(block: () -> Unit) {
        activityDepth++
        block()
        activityDepth--
    }

    private fun createIdleTimer(): Clock.Deadline {
        // Random.nextLong with a LongRange includes both ends, so the defaults give a delay from
        // 20000 to 30000 ms.
        return Clock.Deadline(
            if (getLandscape().getContext().mode == 4) Random.nextLong(altIdleDelayRange)
            else Random.nextLong(idleDelayRange)
        )
    }

    /**
     * A disposed actor gets no timer; otherwise any pending deadline is replaced by a fresh random
     * one.
     */
    fun restartIdleTimer() {
        if (isDisposed()) {
            return
        }
        idleTimer = createIdleTimer()
    }

    /**
     * Called from tick with the idle delay in seconds, only when no activity or script is on.
     */
    protected open fun doIdle(seconds: Float) {}

    /**
     * A spine object that is already loaded gets the callback at once and null is returned,
     * skipping the first-load steps, so such actors rely on setup(). Otherwise the ready step does
     * the first-load work once: landscape info, a stage check that throws, the renderer ticker,
     * hiding, isLoaded, onSpineLoaded and onLoad. The callback then runs on every ready.
     */
    fun loadAsync(callback: ((SpineActor) -> Unit)? = null): Task? {
        if (spine.isLoaded()) {
            callback?.invoke(this)
            return null
        }
        return startLoading {
            if (!isDisposed()) {
                if (!isLoaded) {
                    readLandscapeInfo(getLandscape().getInfo())
                    if (getLandscape().getStage() == null) {
                        CrashLog.putBoolean("isDisposed", isDisposed())
                        CrashLog.putBoolean("hasParent", parent != null)
                        throw IllegalStateException("landscape.stage missing")
                    }
                    setTicker(getLandscape().getRenderer().ticker)
                    setVisible(false)
                    isLoaded = true
                    onSpineLoaded()
                    onLoad.dispatch(this)
                }
                callback?.invoke(this)
            }
        }
    }

    /**
     * One load task per actor: a finished task runs onReady once its skeleton has landed (posted
     * after it), a running one queues onReady
     * on its finish signal, after the skeleton's copy, so repeated loadAsync calls never start a
     * second download; neither runs onReady when no skeleton landed.
     */
    private fun startLoading(onReady: () -> Unit): Task {
        // Both checks throw: the landscape must be live and the call must be on the renderer's
        // thread.
        require(!getLandscape().isDisposed())
        getLandscape().getRenderer().getThreadController().checkThread()
        val currentTask = loadTask
        if (currentTask != null) {
            if (currentTask.isFinished()) {
                getLandscape().getThreadController().post { if (spine.isLoaded()) onReady() }
                return currentTask
            }
            currentTask.onFinishSignal.add { getLandscape().getThreadController().post { if (spine.isLoaded()) onReady() } }
            return currentTask
        }
        val url = getLandscape().getDirUrl() + "/" + assetName + ".zip"
        val isAsset = url.startsWith("assets://")
        val task: Task
        if (isAsset) {
            val spineTask = SpineLoadTask(getLandscape().getRenderer(), getLandscape().getSpineManager(), url, atlasName, texturePages)
            task = spineTask
            atlasOverride?.let {
                spineTask.setTexturePath(it)
            }
        } else {
            task = SpineDownloadForLandscapeTask(getLandscape(), atlasName, texturePages, url, 0)
        }
        // Cancelled, failed or object-less loads post nothing, and loadTask keeps the finished
        // task, so later loadAsync calls post a step whose spine.isLoaded() check fails and never
        // retry the download.
        task.onFinishSignal.add {
            if (!task.isCancelled() && task.isSuccess()) {
                val loadedObject = if (isAsset) {
                    (task as SpineLoadTask).getObj()
                } else {
                    (task as SpineDownloadForLandscapeTask).getObj()
                }
                if (loadedObject != null) {
                    // The loaded skeleton is applied on the landscape thread
                    getLandscape().getThreadController().post {
                        if (!isDisposed()) {
                            spine.copyFrom(loadedObject)
                            spine.setScale(1.0001f)
                            spine.setPlaying(true)
                            // Bounds are taken after the copy so they come from the loaded
                            // skeleton, before onReady runs the first-load steps.
                            updateBounds()
                            onReady()
                        }
                    }
                }
            }
        }
        task.start()
        loadTask = task
        return task
    }

    protected open fun readLandscapeInfo(landscapeInfo: LandscapeInfo) {}

    /**
     * Runs once, from the first ready in loadAsync: the subclass hook first, then the attachment
     * update.
     */
    protected open fun onSpineLoaded() {
        doSpineLoaded()
        updateAttachments()
    }

    protected open fun doSpineLoaded() {}

    /**
     * Brings the skeleton's attachments in line with the landscape: once it is loaded, and again
     * whenever the landscape's light changes. Subclasses colour theirs here.
     */
    protected open fun updateAttachments() {}

    protected open fun doShow() {}

    protected open fun doShown() {}

    /**
     * Called by playAnimation with the entry that was on the track before, or null.
     */
    open fun onAnimationPlay(track: Int, data: AnimationData, previous: SpineTrackEntry?) {}

    /**
     * With add the animation is queued after the track's current one with no delay, otherwise it
     * replaces it. Mix duration 0 means no blending, and update(0) applies the new pose at once.
     * onComplete runs on every listener event of type 3 the entry reports.
     */
    fun playAnimation(track: Int, name: String, loop: Boolean = false, add: Boolean = false, onComplete: (() -> Unit)? = null): SpineTrackEntry {
        val previous = tracks[track]
        val entry = if (add) spine.getState().addAnimation(track, name, loop, 0.0f) else spine.getState().setAnimation(track, name, loop)
        entry.setTimeScale(DebugFlags.getTimeScale())
        entry.setMixDuration(0.0f)
        tracks[track] = entry
        spine.update(0.0f)
        animNames[track] = name
        tracks[track] = entry
        onAnimationPlay(track, AnimationData(name, loop), previous)
        if (onComplete != null) {
            entry.setListener { _, type, _, _ ->
                if (type == 3) {
                    onComplete()
                }
            }
        }
        return entry
    }

    /**
     * Unlike playAnimation it sets no time scale or mix duration, calls no onAnimationPlay hook
     * and takes no completion callback.
     */
    fun setAnimation(track: Int, name: String, loop: Boolean = false, add: Boolean = false): SpineTrackEntry {
        val entry = spine.setAnimation(track, name, loop, add)
        animNames[track] = name
        tracks[track] = entry
        spine.update(0.0f)
        return entry
    }

    /**
     * Poses one frame and stops the entry there; frameIndex 0 keeps the pose the set and update
     * give.
     */
    fun setAnimationFrame(track: Int, name: String, frameIndex: Int = 0): SpineTrackEntry {
        val entry = setAnimation(track, name)
        spine.update(0.0f)
        if (frameIndex != 0) {
            entry.setFrame(frameIndex)
        }
        entry.stop()
        return entry
    }

    fun setAnimationFrame(name: String, frameIndex: Int = 0) {
        setAnimationFrame(0, name, frameIndex)
    }

    /**
     * Mixes the track to empty over mixDuration; animNames keeps the old name, so
     * getCurrentDirectedAngle still reads it for track 0.
     */
    fun stopAnimation(track: Int, mixDuration: Float = 0.0f) {
        spine.getState().setEmptyAnimation(track, mixDuration)
        tracks[track] = null
    }

    /**
     * Clears every track, returns the skeleton to its setup pose and empties both mirror arrays;
     * logging needs both the debug flag and isTrackLogging.
     */
    fun clearAllTracks() {
        spine.getState().clearTracks()
        spine.getState().setEmptyAnimations(0.0f)
        spine.getSkeleton().setToSetupPose()
        animNames.fill("")
        tracks.fill(null)
        if (DebugFlags.isDebug) {
            if (isTrackLogging) {
                logInfo("===  " + getName() + ": clear all tracks")
            }
        }
    }

    /**
     * Throws after clearAllTracks or stopAnimation(0) until something is played on track 0,
     * recording the actor name, track 0's name and the disposed flag first.
     */
    fun getMainTrack(): SpineTrackEntry {
        val entry = tracks[0]
        if (entry != null) {
            return entry
        }
        CrashLog.putString("actor.name", getName())
        CrashLog.putString("animName[0]", animNames[0])
        CrashLog.putBoolean("isDisposed", isDisposed())
        throw IllegalStateException("animTrack[0] is null")
    }

    /**
     * The speed the animation on track 0 moves the actor at now (0 for turns and stops).
     */
    fun getCurrentSpeed(): Float {
        val current = spine.getState().getCurrent(0)
        if (current != null) {
            val animationName = current.getAnimationName()
            if (animationName != null) {
                // Progress is track time over duration, e.g. 0.6 s into a 1.2 s animation gives
                // 0.5.
                return getSpeedForAnimation(animationName, current.getTrackTime() / current.getTrackDuration())
            }
        }
        return 0.0f
    }

    /**
     * Rules apply in order, so with walkName "walk": "walk/stop" gives 0 before the walk rule sees
     * it; "walk/45" gives walkSpeed × factor, 100 × 1 = 100; "run/stop" gives runSpeed, as the
     * stop list only names walkName; "rotation/45" at progress 0.25 gives |0.25 − 0.5| × 2 = 0.5,
     * and 0 at the midpoint; any other name gives 0.
     */
    protected open fun getSpeedForAnimation(name: String, progress: Float): Float {
        val provider = speedProvider
        if (provider != null) {
            val value = provider(name, progress)
            if (!value.isNaN()) {
                return value
            }
        }
        if (name.endsWith("/turn")) {
            return 0.0f
        }
        if (listOf("$walkName/end", "$walkName/finish", "$walkName/stop", "rotation/0").contains(name)) {
            return 0.0f
        }
        if (name.startsWith("walk") || name.endsWith("walk/") || name == getMoveAnimationName()) {
            return walkSpeed * getSpeedFactor()
        }
        if (name.startsWith("run")) {
            return runSpeed
        }
        if (!listOf("rotation/45", "rotation/from_45").contains(name)) {
            return 0.0f
        }
        return abs(progress - 0.5f) * 2.0f
    }

    open fun getMoveAnimationName(): String = walkName

    fun isWalkSpeedUnlimited(): Boolean = walkSpeed.isNaN()

    fun getCurrentGait(): Gait? = gait ?: animSet?.gait

    /**
     * E.g. no activity factor and a gait of speed 1.5 give 1.5; no gait, or a gait speed of NaN,
     * gives defaultSpeed.
     */
    fun getSpeedFactor(): Float {
        // An activity's own factor comes first.
        val activityFactor = activityConfig?.speedFactor ?: Float.NaN
        if (!activityFactor.isNaN()) {
            return activityFactor
        }
        val gaitSpeed = getCurrentGait()?.speed ?: Float.NaN
        return if (gaitSpeed.isNaN()) defaultSpeed else gaitSpeed
    }

    /**
     * baseSpeed, times runGait.speed only when walkName is "run", times DirectionMath.sign of the
     * direction, getSpeedFactor and the debug time scale; with defaults that is 35 × sign × 1 × 1.
     */
    fun getStepSpeed(): Float {
        val speed = baseSpeed
        return (if (walkName == "run") speed * runGait.speed else speed) * DirectionMath.sign(getDirection()) * getSpeedFactor() * DebugFlags.getTimeScale()
    }

    /**
     * Halves the time and divides out the time scale that getStepSpeed multiplied in, e.g. time 2
     * at scale 2: half step 0.5 times 35 × sign × factor × 2 gives 35 × sign × factor.
     */
    fun getStepDx(time: Float, steps: Int = 1): Float {
        val halfStep = time / DebugFlags.getTimeScale() / 2.0f
        return getStepSpeed() * halfStep
    }

    fun getEffectiveLeftBounds(): Bounds? = getCurrentGait()?.leftBounds ?: leftBounds

    fun getEffectiveRightBounds(): Bounds? = getCurrentGait()?.rightBounds ?: rightBounds

    /**
     * Examples for name "sit": a gait named "trot" gives "trot/sit"; no gait (or an unnamed one)
     * and an anim set "horse" whose gait has no name give "horse/walk/sit"; a set without a gait
     * gives "horse/sit"; neither gives walkName + "/sit".
     */
    fun buildActivityName(name: String): String {
        var prefix = gait?.name
        if (prefix == null) {
            val set = animSet
            if (set != null) {
                prefix = set.name
                val setGait = set.gait
                if (setGait != null) {
                    prefix = prefix + "/" + (setGait.name ?: "walk")
                }
            }
        }
        return (prefix ?: walkName) + "/" + name
    }

    /**
     * Throws IllegalStateException when no anim set is on.
     */
    fun requireAnimSet(): AnimSet = checkNotNull(animSet)

    /**
     * -1 means the current directed angle, so -1 itself cannot be asked for; other angles
     * normalise, e.g. -90 to 270. The converter's pair gives the idle suffix first and the
     * direction second, and "idle/default" stands in when the idle animation is missing.
     */
    fun setStand(angle: Int = -1) {
        isStanding = true
        val standAngle = if (angle != -1) (angle + 360) % 360 else getCurrentDirectedAngle()
        val directionName = AngleConverter.toDirectionName(standAngle)
        val suffix = directionName.first
        val animationName = animSet?.let { it.name + "/idle/" + suffix } ?: "idle/$suffix"
        setDirection(directionName.second)
        setAnimationFrame(if (!spine.getState().hasAnimation(animationName)) "idle/default" else animationName)
    }

    /**
     * Facing direction 1 remaps "/45" to 135, "/from_45" to 225, and "/0" or angle 0 to 180; the
     * result is normalised, e.g. -45 to 315, for any angle from -360 up.
     */
    fun getDirectedAngle(animName: String): Int {
        var angle = getAngleByAnimation(animName)
        if (getDirection() == 1) {
            if (animName.endsWith("/45")) {
                angle = 135
            } else if (animName.endsWith("/from_45")) {
                angle = 225
            } else if (animName.endsWith("/0") || angle == 0) {
                angle = 180
            }
        }
        return (angle + 360) % 360
    }

    /**
     * A track with no animation name counts as angle 0.
     */
    fun getTrackDirectedAngle(track: SpineTrackEntry): Int {
        val animationName = track.getAnimationName() ?: return 0
        return getDirectedAngle(animationName)
    }

    fun getCurrentDirectedAngle(): Int = getDirectedAngle(animNames[0])

    /**
     * Gives 0 for every name here; subclasses map their animations to angles.
     */
    open fun getAngleByAnimation(anim: String, time: Float = 0.0f, duration: Float = 1.0f): Int = 0

    fun getTrackAngle(track: SpineTrackEntry): Int {
        val animationName = track.getAnimationName() ?: return 0
        return getAngleByAnimation(animationName, track.getTrackTime(), track.getTrackDuration())
    }

    open fun getAnimationAngle(animName: String): Float = 0.0f

    open fun getAnimationOffset(animName: String): Vector2? = null

    open fun getActivityAlternatives(cur: String, next: String): Array<String>? = null

    open fun getMoveVector(): Vector2 = Vector2(DirectionMath.sign(getDirection()), 0.0f)

    open fun getTransitionAnimations(): Set<String> = buildTransitionSet("walk") + buildTransitionSet("run")

    /**
     * Uses frame as is when the direction is 2, else its opposite; an empty suffix becomes
     * "_left", so frame 0 after resetLook gives "_left".
     */
    fun getLookSuffix(): String {
        val suffix = sideSuffix(if (getDirection() == 2) frame else DirectionMath.opposite(frame))
        return if (suffix == "") "_left" else suffix
    }

    /**
     * Unchanged while the actor's direction is 2, otherwise DirectionMath.opposite of it;
     * mirrorByDirection does the same.
     */
    fun toScreenDirection(direction: Int): Int {
        if (getDirection() == 2) {
            return direction
        }
        return DirectionMath.opposite(direction)
    }

    fun mirrorByDirection(direction: Int): Int {
        if (getDirection() == 2) {
            return direction
        }
        return DirectionMath.opposite(direction)
    }

    /**
     * 0.5 when the look maps to screen direction 2, else 0; for a 40-frame track getLookFrame
     * gives frame 20 or 0.
     */
    open fun getLookFrameFactor(look: Int): Float {
        if (toScreenDirection(look) == 2) {
            return 0.5f
        }
        return 0.0f
    }

    fun getLookFrame(track: SpineTrackEntry, look: Int): Int = (track.getFrameCount() * getLookFrameFactor(look)).toInt()

    fun applyLookFrame(track: SpineTrackEntry) {
        track.setFrame(getLookFrame(track, frame))
    }

    open fun resetLook() {
        frame = 0
    }

    /**
     * Checks only "walk/" names, whatever walkName is set to.
     */
    fun detectTurnAnimations() {
        hasTurnAnimations = spine.getState().hasAnimation("walk/turn") || spine.getState().hasAnimation("walk/0_to_45")
                || spine.getState().hasAnimation("walk/0_to_45_left")
        hasDiagonalAnimations = spine.getState().hasAnimation("walk/45") || spine.getState().hasAnimation("walk/from_45")
    }

    /**
     * E.g. bounds x -50, width 100, height 200, content scale 0.5, actor scale 2 give xLeft -50,
     * width 100 and height 200, while the hit rect uses the content scale alone: x -25, width 50,
     * height 100.
     */
    fun updateBounds() {
        val bounds = computeBounds()
        val contentScale = content.getScale()
        setXLeft(bounds.getX() * contentScale * getScale())
        setWidth(bounds.getWidth() * contentScale * getScale())
        setHeight(bounds.getHeight() * contentScale * getScale())
        setHitRect(Rectangle(bounds.getX() * contentScale, bounds.getY() * contentScale, bounds.getWidth() * contentScale, bounds.getHeight() * contentScale))
    }

    /**
     * With boundsAnimation set, measuring plays it on track 0 and then clears all tracks back to
     * the setup pose, without updating tracks or animNames, so anything playing is lost. The skin
     * swapped in for measuring is put back afterwards.
     */
    open fun computeBounds(): Rectangle {
        val skin = spine.getSkeleton().getSkin()
        val skinChanged: Boolean
        val skinName = boundsSkin
        if (skin == "" && skinName != null) {
            spine.getSkeleton().setSkin(skinName)
            skinChanged = true
        } else {
            skinChanged = false
        }
        val bounds: Rectangle
        if (boundsAnimation != null) {
            spine.getState().setAnimation(0, checkNotNull(boundsAnimation), true)
            spine.update(0.0f)
            bounds = spine.getBounds(0)
            spine.getState().clearTrack(0)
            spine.getState().setEmptyAnimations(0.0f)
            spine.getSkeleton().setToSetupPose()
        } else {
            bounds = spine.getBounds(1)
        }
        if (skinChanged) {
            spine.getSkeleton().setSkin(skin)
        }
        return bounds
    }

    /**
     * Throws until the actor has a projector, i.e. before it is added to a landscape.
     */
    fun getProjectorScale(): Float {
        val projector = checkNotNull(getProjector()) { "Projector must be available. Use the method after the actor is added to Landscape" }
        return getScale() * projector.getScale()
    }

    fun getBonePosition(name: String): Vector2 = spine.getBonePosition(name).times(getScale())

    /**
     * Multiplies x by DirectionMath.sign of the direction so the bone position follows the side
     * the actor faces; getWorldBonePosition adds the world x and y.
     */
    fun getBonePositionScaled(name: String): Vector2 {
        val bonePosition = getBonePosition(name)
        val x = bonePosition.data[0] * DirectionMath.sign(getDirection())
        bonePosition.data[0] = x
        return bonePosition
    }

    fun getWorldBonePosition(name: String): Vector2 = getBonePositionScaled(name).plus(getWorldPositionXY())

    /**
     * Places it off the viewport on the side opposite its direction, so moving in its direction
     * brings it into view.
     */
    fun placeAtStart() {
        setWorldX(getOffViewportWorldX(DirectionMath.opposite(getDirection())))
    }

    fun placeAtEdge() {
        if (!isActive) {
            show()
        }
        setDirection(DirectionMath.randomDirection())
        placeAtStart()
    }

    /**
     * Direction 1 or 2 at random, and x drawn between the viewport's side-1 and side-2 world x.
     */
    fun spawnInView() {
        if (!isActive) {
            show()
        }
        setDirection(if (Random.nextBoolean()) 1 else 2)
        setWorldX(RandomUtil.randomFloat(getViewportSideWorldX(1), getViewportSideWorldX(2)))
    }

    /**
     * E.g. sides at 0 and 800 give 50 to 750; a viewport narrower than 100 yields a range whose
     * start exceeds its end.
     */
    fun getInnerViewportRange(): FloatRange {
        val left = getViewportSideWorldX(1)
        val right = getViewportSideWorldX(2)
        return FloatRange(left + 50.0f, right - 50.0f)
    }

    /**
     * Order matters: post-update listeners and tracks are cleared before the hooks run, doShow
     * runs before isActive is set while doShown sees it set, and turn animations are detected from
     * the skeleton loaded by then.
     */
    open fun show() {
        val spineObject = spine
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.getOnPostUpdate().removeAll()
        clearAllTracks()
        updateColorTransform()
        vx = 0.0f
        setVisible(true)
        doShow()
        isActive = true
        isExited = false
        detectTurnAnimations()
        updateVisualPivot()
        doShown()
    }

    /**
     * Releases a seizure first so its callback runs, then hides, clears pseudo-z with NaN and
     * resets the activity, which dispatches one change.
     */
    open fun hide() {
        if (isSeized) {
            release()
        }
        setVisible(false)
        isActive = false
        isExited = true
        setPseudoZ(Float.NaN)
        resetActivity()
    }

    fun cancelAndHide() {
        getScript()?.cancel()
        hide()
    }

    /**
     * Throws if already seized; release throws if not seized.
     */
    fun seize(releaseCallback: () -> Unit) {
        check(!isSeized)
        this.releaseCallback = releaseCallback
        isSeized = true
    }

    open fun release() {
        check(isSeized)
        isSeized = false
        releaseCallback?.invoke()
        releaseCallback = null
    }

    /**
     * Refuses every request here; a subclass that accepts must leave the activity current or
     * going, or reserve throws.
     */
    protected open fun doRequestActivity(request: String): Boolean = false

    fun reserve(activityId: String): Boolean {
        val accepted = doRequestActivity(activityId)
        if (accepted) {
            check(isActivityRunning(activityId))
        }
        return accepted
    }

    /**
     * True for the current or the going activity until it is marked finished.
     */
    fun isActivityRunning(activityId: String): Boolean {
        return (activity == activityId || goingActivity == activityId) && !isActivityFinished
    }

    fun hasActivity(): Boolean = activity != null || goingActivity != null

    fun isContextEnabled(): Boolean = contextState.isEnabled()

    /**
     * Throws when disposed or when nothing is going. Inside the counter the activity setter itself
     * clears goingActivity, as the values match, and throws if another activity is current;
     * listeners get one dispatch afterwards.
     */
    fun enterGoingActivity() {
        check(!isDisposed())
        val going = checkNotNull(goingActivity) { "goingActivity is null on enter for " + getName() }
        if (activity == going) {
            return
        }
        logInfo("enterGoingActivity() value=" + goingActivity + " for " + getName())
        runWithCounter {
            activity = goingActivity
            goingActivity = null
        }
        dispatchActivityChange()
    }

    /**
     * Does nothing without an activity; a second finish throws in the isActivityFinished setter.
     */
    fun finishActivity() {
        if (activity == null && goingActivity == null) {
            return
        }
        isActivityFinished = true
    }

    /**
     * Returns early when nothing is set; otherwise clears all three inside the counter, so
     * listeners get one dispatch rather than three.
     */
    fun resetActivity() {
        if (activity == null && goingActivity == null && !isActivityFinished) {
            return
        }
        logInfo("resetActivity() for " + getName())
        runWithCounter {
            activity = null
            goingActivity = null
            isActivityFinished = false
        }
        dispatchActivityChange()
    }

    /**
     * When the skeleton is already loaded the script starts synchronously, before this returns.
     */
    fun runScriptLoaded(script: ActorScript, callback: ((ActorScript) -> Unit)? = null) {
        loadAsync {
            if (!isDisposed()) {
                runScript(script, callback)
            }
        }
    }

    fun attachActor(actor: SpineActor, x: Float = 0.0f, y: Float = 0.0f) {
        attachActor(actor, "container", "container", x, y)
    }

    /**
     * Scale is the sign product of both actors' flip and direction times the screen-scale ratio,
     * e.g. a child at screen scale 0.5 on a parent at 1.0 gets magnitude 0.5. The child is hidden
     * as the parent's slot draws it, and records its parent.
     */
    fun attachActor(actor: SpineActor, slotName: String, boneName: String, x: Float = 0.0f, y: Float = 0.0f) {
        val screenScaleRatio = actor.getScreenScale() / getScreenScale()
        attachSkeletonToSlot(
            slotName, boneName, 0.0f,
            DirectionMath.sign(flip) * DirectionMath.sign(getDirection()) * DirectionMath.sign(actor.flip) * DirectionMath.sign(actor.getDirection()) * screenScaleRatio,
            0.0f, 0.0f, 0.0f, x, y, 0.0f, true, actor
        )
        actor.setVisible(false)
        actor.parentActor = this
    }

    /**
     * Attaches at once when the child's texture is valid, else stores the parameters with a null
     * obj for attachPendingSkeletons; the actor name must be a String, and a second call under the
     * same name replaces the entry.
     */
    fun attachSkeletonToSlot(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float,
                             mixDuration: Float, discardSlot: Boolean, actor: SpineActor) {
        val name = actor.getName() as String
        val spineObject: SpineObject?
        if (isSpineReady(actor)) {
            spineObject = actor.spine
            spine.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, spineObject)
        } else {
            spineObject = null
        }
        attachments[name] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, spineObject)
    }

    /**
     * Records the slot by name only, then tries to attach every pending skeleton among the
     * parent's children.
     */
    fun registerSlotAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float,
                               mixDuration: Float, discardSlot: Boolean, actorName: String) {
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        attachPendingSkeletons()
    }

    // Attaches skeletons of sibling actors that were registered by name before they were ready
    fun attachPendingSkeletons() {
        for ((key, value) in attachments) {
            if (value.obj == null) {
                // The parent must be a DisplayObjectContainer, and children are matched by the
                // hash of the attachment's name.
                val container = parent as DisplayObjectContainer
                val nameHash = NameHash.of(key)
                val child = container.getChildren().firstOrNull { it.nameHash == nameHash }
                if (child != null && isSpineReady(child)) {
                    check(child is SpineActor)
                    val spineObject = child.spine
                    spine.attachSkeletonToSlot(
                        value.slot, value.bone, value.mass, value.scale, value.angBias, value.sx, value.sy,
                        value.x, value.y, value.mixDuration, value.discardSlot, spineObject
                    )
                    value.obj = spineObject
                }
            }
        }
    }

    /**
     * Ready means a texture that is present and valid, which also requires the spine object to be
     * loaded; anything that is not a SpineActor throws.
     */
    private fun isSpineReady(displayObject: DisplayObject): Boolean {
        check(displayObject is SpineActor)
        val spineObject = displayObject.spine
        val texture = spineObject.getTexture()
        if (texture != null && texture.isValid()) {
            check(spineObject.isLoaded())
            return true
        }
        return false
    }

    /**
     * Throws when nothing is attached under that name.
     */
    fun removeSkeletonFromSlot(actorName: String) {
        val attachment = checkNotNull(attachments.remove(actorName))
        spine.removeSkeletonFromSlot(attachment.slot)
    }

    /**
     * Throws when the actor has no parent actor; it is shown again since the slot no longer draws
     * it.
     */
    fun detachActor(actor: SpineActor) {
        checkNotNull(actor.parentActor)
        val name = actor.getName() as String
        removeSkeletonFromSlot(name)
        actor.setVisible(true)
        actor.parentActor = null
    }

    fun detach() {
        parentActor?.detachActor(this)
    }

    fun hasParentActor(): Boolean = parentActor != null

    fun hasAttachment(actor: SpineActor): Boolean = attachments[actor.getName()] != null

    /**
     * Rides on the actor parent at (x, y) of it, until detachFrom.
     */
    fun attachTo(parent: SpineActor, x: Float, y: Float) {
        parent.attachActor(this, x, y)
    }

    fun detachFrom(parent: SpineActor) {
        parent.detachActor(this)
    }

    // The activity calls under the names the pair scenes give them.

    /**
     * The going activity entered, as a scene's script says it each time it plans while it waits for
     * its partner: the first time enters it.
     */
    fun enterGoingActivityIfAny() {
        if (goingActivity != null) {
            enterGoingActivity()
        }
    }

    /**
     * The actor stops in its activity: the activity ends, unless it has already (as a walk off to an
     * exit ends it).
     */
    fun stop() {
        if (!isActivityFinished) {
            finishActivity()
        }
    }

    /**
     * The activity the actor was still going to is dropped.
     */
    fun clearPendingTask() {
        goingActivity = null
    }

    fun leaveActivity() {
        resetActivity()
    }

    fun leaveScene() {
        resetActivity()
    }

    fun isInScene(activityId: String): Boolean = isActivityRunning(activityId)

    /**
     * The script playing the actor's scene now: the innermost one running within the script it
     * runs (the scene a walk there runs once arrived).
     */
    val sceneScript: ActorScript?
        get() {
            // Follows RunScriptCommand steps down through nested ScriptSpineActor scripts and
            // stops at the first script that is not one or whose step is not such a command; a
            // null running script ends the walk with null.
            var script = getCurrentScript()
            while (script is ScriptSpineActor) {
                val step = script.scriptControllerInstance.currentStep as? RunScriptCommand ?: break
                script = step.runningScript()
            }
            return script
        }

    /**
     * Whether a script of the actor's still runs.
     */
    val isBusy: Boolean
        get() = getScript()?.isRunning == true

    /**
     * The scene the actor is still going to (null: none, or there already).
     */
    fun getSceneName(): String? = goingActivity

    // Members the callers across the landscape use on actors, in the forms they use them.
    // Callers call several properties above in their get- or set-form too; Kotlin offers no such
    // form for its own properties, so these functions give it (under other JVM names, as the
    // properties' own accessors hold those).

    @JvmName("walkNameOf")
    fun getWalkName(): String = walkName

    @JvmName("tracksOf")
    fun getTracks(): Array<SpineTrackEntry?> = tracks

    @JvmName("frameOf")
    fun getFrame(): Int = frame

    @JvmName("spineOf")
    fun getSpine(): SpineObject = spine

    @JvmName("animSetOf")
    fun getAnimSet(): AnimSet? = animSet

    @JvmName("animSetTo")
    fun setAnimSet(animSet: AnimSet?) {
        this.animSet = animSet
    }

    @JvmName("rightBoundsOf")
    fun getRightBounds(): Bounds? = rightBounds

    @JvmName("leftBoundsTo")
    fun setLeftBounds(bounds: Bounds?) {
        leftBounds = bounds
    }

    @JvmName("rightBoundsTo")
    fun setRightBounds(bounds: Bounds?) {
        rightBounds = bounds
    }

    @JvmName("defaultSpeedOf")
    fun getDefaultSpeed(): Float = defaultSpeed

    @JvmName("baseSpeedOf")
    fun getBaseSpeed(): Float = baseSpeed

    /**
     * Shifts the skeleton by x within the actor, as a horse drawn ahead of its cart.
     */
    fun setOffset(x: Float) {
        spine.x = x
    }

    @JvmName("baseSpeedTo")
    fun setBaseSpeed(speed: Float) {
        baseSpeed = speed
    }

    @JvmName("walkSpeedTo")
    fun setWalkSpeed(speed: Float) {
        walkSpeed = speed
    }

    @JvmName("runSpeedTo")
    fun setRunSpeed(speed: Float) {
        runSpeed = speed
    }

    @JvmName("idleDelayTo")
    fun setIdleDelay(delay: Float) {
        idleDelay = delay
    }

    @JvmName("assetNameTo")
    fun setAssetName(name: String) {
        assetName = name
    }

    @JvmName("atlasNameTo")
    fun setAtlasName(name: String) {
        atlasName = name
    }

    @JvmName("autoCullTo")
    fun setAutoCull(autoCull: Boolean) {
        this.autoCull = autoCull
    }

    @JvmName("activityTo")
    fun setActivity(activity: String?) {
        this.activity = activity
    }

    /**
     * The activity the actor is in now (null: none; the one it goes to is goingActivity).
     */
    val currentActivity: String?
        get() = activity

    @JvmName("goingActivityTo")
    fun setGoingActivity(activity: String?) {
        goingActivity = activity
    }

    @JvmName("activityFinishedOf")
    fun isActivityFinished(): Boolean = isActivityFinished

    @JvmName("mirroredOf")
    fun isMirrored(): Boolean = isMirrored

    @JvmName("loadedOf")
    fun isLoaded(): Boolean = isLoaded

    @JvmName("mirroredTo")
    fun setMirrored(mirrored: Boolean) {
        isMirrored = mirrored
    }

    /**
     * The animation the actor shows when it stands (e.g. "idle"), played by setup().
     */
    var defaultAnim = ""

    @JvmName("defaultAnimTo")
    fun setDefaultAnim(name: String) {
        defaultAnim = name
    }

    /**
     * The skeleton files the actor loads from its archive (its texture pages).
     */
    var skeletonFiles: Array<String>
        get() = texturePages
        set(value) {
            texturePages = value
        }

    @JvmName("skeletonFilesTo")
    fun setSkeletonFiles(files: Array<String>) {
        texturePages = files
    }

    /**
     * The skin the skeleton shows until another is set.
     */
    fun setDefaultSkin(name: String) {
        spine.getSkeleton().setSkin(name)
    }

    /**
     * Shows the actor.
     */
    open fun makeVisible() {
        isVisible = true
    }

    /**
     * The side the content is drawn mirrored to: flip under the name most callers give it.
     */
    var flipState: Int
        get() = flip
        set(value) {
            flip = value
        }

    @JvmName("flipStateTo")
    fun setFlipState(state: Int) {
        flip = state
    }

    /**
     * The animation names on the tracks.
     */
    val trackAnims: Array<String>
        get() = animNames

    @JvmName("trackAnimsOf")
    fun getTrackAnims(): Array<String> = animNames

    /**
     * Exposes getSpeedFactor under the JVM name speedFactor.
     */
    val speedFactor: Float
        @JvmName("speedFactor") get() = getSpeedFactor()

    val projectorScale: Float
        @JvmName("projectorScale") get() = getProjectorScale()

    /**
     * Set for actors whose animations do not move their pivot: they are moved along by their speed
     * instead.
     */
    var isPivotDisabled = false

    /**
     * The nav node the actor last arrived at or was spawned at, -1 before any.
     */
    var currentPointId = -1

    @JvmName("pivotDisabledOf")
    fun isPivotDisabled(): Boolean = isPivotDisabled

    /**
     * How the actor walks while an activity is on; null: as it does by itself.
     */
    var activityConfig: ActivityConfig? = null

    /**
     * Where the feet move in the current activity's start and stop animations; null: throughout.
     */
    var activityPose: ActivityPose? = null

    @JvmName("activityPoseOf")
    fun getActivityPose(): ActivityPose? = activityPose

    /**
     * How fast the actor fades in and out, and how fast it moves to its place, per second.
     */
    var alphaSpeed = 1.0f
    var movementSpeed = 1.0f

    /**
     * The animations the actor plays between walking and other activities; subclasses add theirs.
     */
    open val animationNames: Set<String>
        get() = getTransitionAnimations()

    /**
     * Told when a script started an animation on a track.
     */
    open fun onAnimationStarted(track: Int, params: AnimParams, entry: SpineTrackEntry?) {}

    /**
     * Sets the leading leg (frame) from where the walk on track 0 is; actors that know their walk
     * cycles override it.
     */
    open fun updateLeadingLeg() {}

    /**
     * The part of a walk cycle at which the leg (frame) leads.
     */
    open fun getFrameFactor(frame: Int): Float = getLookFrameFactor(frame)

    /**
     * The frame of the track's animation at which the leg leads, e.g. the middle of a 40-frame
     * cycle for a factor of 0.5.
     */
    fun getFrameForTrack(entry: SpineTrackEntry, frame: Int): Int = (entry.getFrameCount() * getFrameFactor(frame)).toInt()

    /**
     * Sets the side value frame, not a frame of any track.
     */
    fun setFrameIndex(index: Int) {
        frame = index
    }

    /**
     * The leg or side as the actor stands: mirrored when it faces left.
     */
    fun toStandDirection(direction: Int): Int = mirrorByDirection(direction)

    /**
     * Whether the actor walks in eight directions, having diagonal walks.
     */
    fun isWalking45(): Boolean = hasDiagonalAnimations

    /**
     * Whether the actor turns round with turn animations.
     */
    fun isWalkingTurn(): Boolean = hasTurnAnimations

    /**
     * Where the animation leaves the actor at its end, from where it began; null: where it began.
     */
    fun getCurrentVisualFrame(animName: String): Vector2? = getAnimationOffset(animName)

    /**
     * The scale from the skeleton's units to the view's at the actor's depth.
     */
    fun getZScale(): Float = getScreenScale()

    /**
     * The animation the actor walks with.
     */
    fun getWalkActivity(): String = activityConfig?.walkActivity ?: walkName

    /**
     * The direction the actor moves along as it walks.
     */
    fun getOffset(): Vector2 = getMoveVector()

    /**
     * How far a walk's start carries the actor per leg.
     */
    fun getStartBounds(): Bounds? = activityConfig?.leftBounds ?: getEffectiveLeftBounds()

    fun getBoundsSet(): Bounds? = getStartBounds()

    /**
     * Delegates to setAnimation, so no time scale or onAnimationPlay hook.
     */
    fun setAnimationTrack(track: Int, name: String): SpineTrackEntry = setAnimation(track, name)

    fun setAnimationFrameName(name: String, frameIndex: Int = 0) {
        setAnimationFrame(name, frameIndex)
    }

    /**
     * The way the actor moves ("walk", "run", or an activity's own), as the prefix of its walk
     * animations.
     */
    fun setMode(mode: String) {
        walkName = mode
    }

    fun setIdle(idle: Boolean) {
        isStanding = idle
    }

    /**
     * Back to standing, looking ahead.
     */
    fun resetPose() {
        resetLook()
        isStanding = true
    }

    /**
     * Back to the start: no tracks, standing, and its stand animation (defaultAnim) looping on track 0.
     */
    fun reset() {
        clearAllTracks()
        resetPose()
        if (defaultAnim != "") {
            playAnimation(0, defaultAnim, true)
        }
    }

    /**
     * Prepares an actor made from a spine object that is loaded already: its bounds, and its stand
     * animation (defaultAnim) looping on track 0.
     */
    fun setup() {
        // Skips loadAsync's first-load steps: no landscape info, onSpineLoaded or onLoad dispatch.
        isLoaded = true
        updateBounds()
        if (defaultAnim != "") {
            playAnimation(0, defaultAnim, true)
        }
    }

    /**
     * Shows or hides the actor's pivot mark, for this actor alone.
     */
    fun setPivotVisible(visible: Boolean) {
        showPivot = visible
        updateVisualPivot()
    }

    companion object {
        /**
         * Each prefix gives ten names, two of them ("stand", "rotation/0") shared, so
         * getTransitionAnimations' walk-plus-run set holds 18.
         */
        private fun buildTransitionSet(name: String): Set<String> = setOf(
            "$name/turn", "$name/start", "$name/stop", "$name/end", "$name/finish", "$name/stay",
            "stand", "$name/default", "$name/0", "rotation/0"
        )

        /**
         * Used by getLookSuffix; a direction other than 1 or 2 gives "".
         */
        fun sideSuffix(direction: Int): String = when (direction) {
            1 -> "_left"
            2 -> "_right"
            else -> ""
        }
    }

    /**
     * Parameters replayed by attachPendingSkeletons; obj is filled once the named actor's skeleton
     * is attached.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    enum class InertiaMode {
        INERTIA, NO_INERTIA
    }

    enum class DirectionMode {
        BY_DIRECTION, BY_ANIMATION
    }
}
