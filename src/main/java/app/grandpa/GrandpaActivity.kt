package app.grandpa

import animation.transition.Transition
import app.grandma.Grandma
import pig.Pig
import app.scene.MoodModel
import spine.actor.SpineActor
import village.action.ActorUtil
import village.action.HomeExitCommand

abstract class GrandpaActivity(id: String) : ActorUtil(id) {

    /**
     * Every grandpa activity starts without inertia at walk speed 0.6; subclasses may override the
     * speed in their setup.
     */
    init {
        scriptQueue.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
        setSpeed(0.6f)
    }

    private val grandma: Grandma
        get() = arena.grandma

    /**
     * The cast throws if the view is not a GrandpaActor.
     */
    val grandpa: GrandpaActor
        get() = this.actor as GrandpaActor

    val grandpaActor: GrandpaActor
        get() = grandpa

    protected val mood: MoodModel
        get() = grandpa.moodModel

    @JvmName("moodOf")
    protected fun getMood(): MoodModel = mood

    protected fun getPig(): Pig = arena.pig

    /**
     * Starts loading the pig for the scene.
     */
    protected fun preparePig() {
        getPig().loadAsync { }
    }

    /**
     * Queues grandpa's way out of the house, through the door, for the walk that follows.
     */
    protected fun prepareWalk() {
        add(HomeExitCommand())
    }

    /**
     * Queues the step at the end, as add does: the scene goes on to the next step once it is done
     * (a script given instead runs beside the scene, ScriptSpineActor.runScript).
     */
    protected fun runScript(step: Transition) {
        add(step)
    }

    protected fun loadUmbrella() {
        loadSkeleton("umbrella", "animation", 1.0f)
    }

    /**
     * A spine actor of the extra skeleton name from grandpa's asset (name + ".skel"), idling in
     * anim at the scale. It starts hidden and joins grandpa's container once loaded, unless the
     * activity is gone by then; onLoaded is told then too.
     */
    protected fun loadSkeleton(name: String, anim: String, scale: Float, onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val skeleton = SpineActor(landscapeView)
        skeleton.setName(name)
        skeleton.assetName = actor.assetName
        skeleton.atlasName = actor.atlasName
        skeleton.skeletonFiles = arrayOf("$name.skel")
        skeleton.defaultAnim = anim
        skeleton.setScale(scale)
        val container = actorContainer
        skeleton.loadAsync {
            if (!isDisposed) {
                container.addChild(skeleton)
                onLoaded?.invoke(skeleton)
            }
        }
        return skeleton
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    override fun canUseBaseAnim(baseAnim: String): Boolean {
        // Base animations named home are never reused as a base pose here.
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.canUseBaseAnim(baseAnim)
    }

    /**
     * The pig and grandma start loading once the scene appears.
     */
    override fun onAppear() {
        super.onAppear()
        this.getPig().loadAsync { }
        this.grandma.loadAsync { }
    }

    /**
     * The pig is hidden whenever a scene of grandpa's finishes.
     */
    protected override fun onFinish() {
        super.onFinish()
        this.getPig().setVisible(false)
    }

    companion object {
        val HEAD_LAYERS = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back",
        )
        val NAKED_SKINS = arrayOf("naked_flowers", "naked_gray", "naked_strip")
    }

    inner class StretchAction : Transition() {
        private val actionName = "stretch"

        override fun describe(): String {
            return actionName
        }

        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        /**
         * The view is shown before the stretch track starts so the first frame is visible.
         */
        override fun start() {
            actor.visible = true
            this@GrandpaActivity.trackController.setAnimation(0, "stretch", false)
        }
    }
}
