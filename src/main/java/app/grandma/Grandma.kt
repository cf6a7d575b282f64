/*
 * Grandma is a village human actor with her own asset, scale, speeds and step length, and a set of
 * scenes she can play. Each public play method waits for loadAsync and then runs a script on her.
 * The scripts are wander, a passed-in script, coffee, bench, knitting and milking. Milking also
 * loads the cow, places it by the door, reserves it and resumes wandering once the wait script
 * ends without being cancelled. applySkin picks her outfit from season, weather and culture. While
 * she is on stage, taps in debug mode cycle through the skin list.
 */
package app.grandma

import app.scene.SceneNames
import app.grandpa.GrandmaKnit
import app.milking.MilkingScript
import app.scene.MoodModel
import app.script.ScriptSpineActor
import app.time.TimeUtil
import app.village.cow.Cow
import app.village.cow.CowWander
import landscape.LandscapeView
import math.Geometry
import geom.Vector2
import context.CultureController
import rs.lib.mp.pixi.RsMotionEvent
import spine.actor.SpineActor
import util.RandomUtil
import village.action.ActorUtil
import village.action.GoToTargetCommand
import village.action.VillageHumanActor

class Grandma(view: LandscapeView): VillageHumanActor(view) {
    val model = MoodModel(view)
    /**
     * Position in buildSkinList, advanced by debug taps and wrapped by the list size.
     */
    private var skinIndex = 0
    /**
     * Returned as easeMin; with startOffset and endOffset it gives the ease points 0, 0.45 and
     * 0.6.
     */
    private var walkOffset = 0f
    private val startOffset = 0.45f
    private val endOffset = 0.6f

    init {
        name = "grandma"
        assetName = "grandma"
        atlasName = "grandma"
        setSkeletonFiles(arrayOf("grandma.skel"))
        defaultAnim = "walk/0"
        flipState = 1
        setScale(0.78124994f)
        setAltAnim("rain")
        altAnimNames = arrayOf("russian", "american")
        baseSpeed = 54.687496f
        idleDelay = 17.187498f
        setStepLength(10.937499f)
    }

    override fun createHomeInTask() = OpenHomeTrack()

    private fun getCow(): Cow {
        return arena.getCow()
    }

    /**
     * Always four names, with the culture choosing the first: WEST gives american, swim, winter,
     * yoga, and any other culture gives russian, swim, winter, yoga.
     */
    private fun buildSkinList(): MutableList<String> {
        val result = if (context.cultureController.culture == CultureController.Culture.WEST) mutableListOf("american", "swim", "winter")
        else mutableListOf("russian", "swim", "winter")
        result.add("yoga")
        return result
    }

    /**
     * Increments before wrapping, so with four names an index of 3 becomes 4 and then 0.
     * setToSetupPose follows setSkin so the slots take the new skin's attachments.
     */
    private fun cycleSkin(e: RsMotionEvent) {
        if (!arena.isDebugMode) return
        skinIndex++
        val names = buildSkinList()
        skinIndex %= names.size
        spine.skeleton.setSkin(names[skinIndex])
        spine.skeleton.setToSetupPose()
    }

    private fun playWander(actor: SpineActor) {
        val actorScript = GrandmaWanderScript()
        runScript(actorScript)
        actorScript.resetTimer()
    }

    /**
     * Clears the activity and calls the script's onAfterExitCall. It then starts a fresh wander
     * script and passes the requested script and callback to that script's runNext rather than
     * running it directly.
     */
    private fun playScriptThen(script: ScriptSpineActor, callback: ((Any?) -> Unit)?, actor: SpineActor) {
        resetActivity()
        script.onAfterExitCall()
        val idleScript = GrandmaWanderScript()
        runScript(idleScript)
        idleScript.runNext(script, callback)
    }

    /**
     * The script is bound to this grandma before loading, so it already has its actor when it is
     * handed on after the load.
     */
    fun playScript(script: ScriptSpineActor, callback: ((Any?) -> Unit)? = null) {
        script.bindActor(this)
        loadAsync { playScriptThen(script, callback, it) }
    }

    fun playCoffee(flags: Int) {
        loadAsync { startCoffee(flags, this, it) }
    }

    private fun startCoffee(
        flags: Int,
        grandma: Grandma,
        actor: SpineActor,
    ) {
        val script = GrandmaCoffeeScript()
        script.setFlags(flags)
        grandma.runScript(script)
    }

    fun playBenchScript(flags: Int) {
        loadAsync { runScript(GrandmaBenchScript().apply { setFlags(flags) }) }
    }

    fun playKnitting(flags: Int) {
        loadAsync { startKnitting(this, flags, it) }

    }

    private fun startKnitting(
        grandma: Grandma,
        flags: Int,
        actor: SpineActor,
    ) {
        val script = GoToTargetCommand(GrandmaKnit.Factory())
        grandma.activity = "activity_knit"
        script.setFlags(flags)
        grandma.runScript(script)
    }

    /**
     * Milking needs both skeletons, so the grandma loads first and the cow loads inside her
     * callback.
     */
    fun playMilking(flags: Int = 0) {
        loadAsync { loadCowAndMilk(this, flags, it) }
    }

    private fun loadCowAndMilk(
        grandma: Grandma,
        flags: Int,
        actor: SpineActor,
    ) {
        grandma.getCow().loadAsync {
            startMilking(grandma, flags, it)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun startMilking(
        grandma: Grandma,
        flags: Int,
        cow: SpineActor,
    ) {
        grandma.resetActivity()
        grandma.getCow().resetActivity()
        // The door's XZ is copied first, then X is set to -1 and Z to 200 less than the door's, so
        // a door at Z 500 puts the cow at Z 300.
        grandma.getCow().setWorldPositionXZ(grandma.arena.doorController.door.worldPositionXZ)
        grandma.getCow().setWorldX(-1f)
        grandma.getCow().setWorldZ(grandma.arena.doorController.door.worldZ - 200f)
        grandma.getCow().direction = 2

        grandma.getCow().show()

        // The cow wanders with a 500 ms delay added to its script.
        grandma.getCow().runScript(CowWander().apply {
            setFlags(flags)
            addDelay(500L)
        })

        val activity = MilkingScript(grandma, grandma.getCow())
        // Settings are rolled before the activity name is read, and that name is then used for
        // setGoingActivity and for the cow's reserve.
        activity.rollRandomSettings()
        grandma.setGoingActivity(activity.getActivityName())
        grandma.pairScene = activity

        // A failed reserve throws IllegalStateException before the wait script is started.
        if (!grandma.getCow().reserve(activity.getActivityName())) {
            throw IllegalStateException("Check failed.")
        }

        val script = activity.WaitCowOnTarget()
        script.setFlags(flags)
        grandma.runScript(script)
        // After the milking she goes on with her wander (not when another script took her from it).
        script.setOnFinish { if (!it.isCancelled) playWander(grandma) }
    }

    fun playIdle() {
        runScript(GrandmaTestbedScript())
    }

    override fun getAnimDuration(animName: String): Float {
        when (animName) {
            "walk/end" -> {
                // The duration of the end clip is computed from walkSpeed scaled by getSpeedScale.
                // It also uses a value that Geometry.lineValue derives from the points (easeMin,
                // walkSpeed) and (easeMax, 0), which are (0, walkSpeed) and (0.6, 0) here. The
                // result is multiplied by 4.
                val component = Geometry.lineValue(Vector2(easeMin, walkSpeed), Vector2(easeMax, 0f))
                // Uses the first clip that exists: walk/end itself, then walk/end_left, and
                // otherwise walk/end_right.
                val endAnimName = when {
                    spine.state.hasAnimation(animName) -> animName
                    spine.state.hasAnimation("walk/end_left") -> "walk/end_left"
                    else -> "walk/end_right"
                }

                return computeAnimDuration(endAnimName, walkSpeed * getSpeedScale(), component) * 4
            }

            else -> return super.getAnimDuration(animName)
        }
    }

    override val easeMin get() = walkOffset

    override val easeStart get() = startOffset

    override val easeMax get() = endOffset

    override fun doStageAdded() {
        super.doStageAdded()
        // The handler is added here and removed in doStageRemoved, so taps only reach cycleSkin
        // while she is on stage.
        onTap.add(::cycleSkin)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::cycleSkin)
    }

    fun start() {
        // The milk bowl stays out for 15 minutes after it was taken out
        if (TimeUtil.now() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 15 * 60 * 1000) arena.getMilkBowl().show()
        loadAsync { playWander(it) }
    }

    override fun createAnimTrack(i: Int): Pair<String, String> {
        // An i of 1 picks homeOutIds[1], and any other value picks homeOutIds[0].
        val homeOutAnim = SceneNames.INSTANCE.homeOutIds[if (i != 1) 0 else 1]
        return Pair(homeOutAnim, "grandma/open_home_out")
    }

    override fun addAnimationEvents() {
        spine.skeleton.setSkin("russian")
        spine.setAttachmentColor("shadow", arena.overlayColor)
        arena.setShowActorTrace(this, landscape.getInfo().getBoolean("show_actor_trace"))

    }

    /**
     * A base animation is chosen only while baseAnim is null. The order is winter season first,
     * then swim weather without rain, then the WEST culture, and otherwise russian. SWIM_ANIMS has
     * one entry, so the swim pick is always "swim". A null skinName throws IllegalStateException.
     */
    override fun applySkin() {
        if (baseAnim == null) {
            setBaseAnim(when {
                context.state.season.getId() == "winter" -> "winter"
                context.state.weather.isSwimWeather() && !context.state.weather.isRaining -> RandomUtil.pick(SWIM_ANIMS)
                context.cultureController.culture == CultureController.Culture.WEST -> "american"
                else -> "russian"
            })
        }
        spine.skeleton.setSkin(skinName ?: throw IllegalStateException("Required value was null."))
        spine.skeleton.setToSetupPose()
    }

    /**
     * True for any coffee script, or for a bench script whose controller's current type key is
     * BenchAction; otherwise false, including when no script runs.
     */
    fun isCarryingScript(): Boolean {
        val script = script ?: return false
        if ((script is GrandmaBenchScript && script.scriptControllerInstance.currentTypeKey() in listOf(GrandmaBenchScript.BenchAction::class))) return true
        if (script is GrandmaCoffeeScript) return true
        return false
    }

    inner class OpenHomeTrack: ActorUtil.OpenHomeTrack() {
        init {
            setAnimPair(Pair(SceneNames.INSTANCE.homeInIds[0], "grandma/open_home_in"))
        }

        /**
         * The actor clip plays on track 0 without looping, and pair.second plays on the door at
         * the stage's time scale. The entries are recorded as a pair only when both are non-null.
         * The door's idle animation is then called with scale 1.
         */
        override fun runOpenTrack() {
            val pair = this.getAnimPair() ?: throw IllegalStateException("Required value was null.")
            setDuration(getAnimDuration(pair.first))
            val entry = stage.trackController.setAnimation(0, pair.first, false)
            val doorEntry = arena.doorController.playAnimation(pair.second, stage.timeScale)
            if (entry != null && doorEntry != null) trackEntries.add(Pair(entry, doorEntry))
            arena.doorController.playAnimation("idle", 1f, true)
        }
    }


    companion object {
        private val SWIM_ANIMS = arrayOf("swim")
    }
}
