/*
 * Builds, caches and places the spine props of a village arena. The loadX methods build a
 * SpineLoadTask from the grandpa archive and return it to the caller; when it finishes, onLoaded
 * gets the loaded SpineObject only if the task was neither cancelled nor failed. The getX methods
 * keep one actor per prop on arena fields. They create it through createSpineObject on the first
 * call; later calls either call back at once if it is loaded or queue on its onLoad. The placeX
 * methods wrap a loaded SpineObject in a SpineActor at a nav node, add it to the arena container
 * and use the season id for skin or visibility.
 */
package app.script

import base.UnitResult

import geom.Vector2

import util.ListUtil

import app.grandpa.GrandpaSnowmanScene

import app.action.ActionFn

import rs.core.event.EventListener

import rs.core.task.TaskEvent

import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

import landscape.LandscapeView

import spine.actor.SpineActor

/**
 * Keeps no state of its own: cached actors live on arena fields, and landscape, view, root and the
 * archive path are read through arena each time they are used.
 */
class VillageObjects(private val arena: VillageArena) {
    fun loadWoodLog(onLoaded: ActionFn): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(), archivePath, "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun { event -> notifyLogLoaded(task, onLoaded, event) }
        return task
    }

    fun loadTreeAdd(onLoaded: ActionFn): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(), archivePath, "grandpa", arrayOf("tree_add.skel"))
        // Only this task sets a texture path; the other load tasks read from the same archive
        // without one.
        task.setTexturePath("tree")
        task.setOnFinishCallbackFun { event -> notifyTreeAddLoaded(task, onLoaded, event) }
        return task
    }

    fun loadWell(onLoaded: ActionFn): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(), archivePath, "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun { event -> notifyWellLoaded(task, onLoaded, event) }
        return task
    }

    /**
     * The first call creates and caches the bucket with default animation empty at scale 1 and
     * passes callback on to createSpineObject, so it fires on load while the arena is alive. A
     * call while that actor is still loading queues applyEmptyAnimation. Once the actor is loaded,
     * callback runs at once with the cached actor.
     */
    fun getBucket(callback: ActionFn?): SpineActor {
        arena.bucketActor?.let { actor ->
            if (actor.isLoaded()) {
                callback?.invoke(actor)
                return actor
            }
            actor.onLoad.add { result -> applyEmptyAnimation(callback, actor, result) }
            return actor
        }
        val actor = createSpineObject("grandma", "bucket", "grandma", "empty", 1f) { result ->
            notifyBucketLoaded(callback, result)
        }
        arena.bucketActor = actor
        return actor
    }

    /**
     * The actor is cached on arena before it loads, so a second call during loading queues on
     * onLoad instead of loading again. The first call does not pass callback on to
     * createSpineObject, so only later calls reach it; getStick and getWaterPluh follow the same
     * pattern.
     */
    fun getSosiska(callback: ActionFn? = null): SpineActor {
        arena.sausageActor?.let { actor ->
            if (actor.isLoaded()) {
                callback?.invoke(actor)
                return actor
            }
            actor.onLoad.add { result -> notifySosiskaLoaded(callback, actor, result) }
            return actor
        }
        val actor = createSpineObject("grandpa", "sosiska", "grandpa", "animation", 0.78124994f)
        arena.sausageActor = actor
        return actor
    }

    fun getStick(callback: ActionFn? = null): SpineActor {
        arena.stickActor?.let { actor ->
            if (actor.isLoaded()) {
                callback?.invoke(actor)
                return actor
            }
            actor.onLoad.add { result -> notifyStickLoaded(callback, actor, result) }
            return actor
        }
        val actor = createSpineObject("grandpa", "stick", "grandpa", "animation", 0.78124994f)
        arena.stickActor = actor
        return actor
    }

    fun getWaterPluh(callback: ActionFn? = null): SpineActor {
        arena.waterPluhActor?.let { actor ->
            if (actor.isLoaded()) {
                callback?.invoke(actor)
                return actor
            }
            actor.onLoad.add { result -> notifyWaterPluhLoaded(callback, actor, result) }
            return actor
        }
        val actor = createSpineObject("grandpa", "water_pluh", "grandpa", "animation", 0.78124994f)
        arena.waterPluhActor = actor
        return actor
    }

    /**
     * Same caching as getSosiska, but with scale 0.23437499.
     */
    fun getWaterSplash(callback: ActionFn? = null): SpineActor {
        arena.waterSplashActor?.let { actor ->
            if (actor.isLoaded()) {
                callback?.invoke(actor)
                return actor
            }
            actor.onLoad.add { result -> notifyWaterSplashLoaded(callback, actor, result) }
            return actor
        }
        val actor = createSpineObject("grandpa", "water_splash", "grandpa", "animation", 0.23437499f)
        arena.waterSplashActor = actor
        return actor
    }

    /**
     * A null object is ignored. For example, a node at (400, 300) puts the snowman at world x 490,
     * y 0 and z 300 - 80 + 1 = 221.
     */
    fun placeSnowman(obj: SpineObject?) {
        if (obj == null) return
        val loc = arena.nav.getNode(8).getPosition().plus(Vector2(90f, -80f))
        val actor = SpineActor(view, obj)
        actor.setName("snowman_spn")
        actor.defaultAnim = "idle"
        actor.setScale(0.78124994f)
        actor.flipState = 1
        actor.setWorldX(loc.getData()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(loc.getData()[1] + 1f)
        actor.updateTransform()
        root.addChild(actor)
        // Shown only when the season id is winter; the actor is added to the root either way.
        actor.setVisible(landscape.getContext().state.season.getId() == "winter")
        obj.setDefaultMix(0f)
        obj.setPlaying(true)
        val animator = GrandpaSnowmanScene.SnowmanAnimator
        animator.blink(obj)
        animator.turnHead(obj)
    }

    /**
     * setToSetupPose after setSkin resets bones and slots so the new skin's attachments show; the
     * looping animation is set on track 0 before the actor is built.
     */
    fun placeStump(stumpObj: SpineObject) {
        val skinName = landscape.getContext().state.season.getId()
        val stump = stumpObj
        stump.getSkeleton().setSkin(skinName)
        stump.getSkeleton().setToSetupPose()
        stump.getState().setAnimation(0, "animation", true)
        val loc = arena.nav.getNode(35).getPosition()
        val actor = SpineActor(view, stump)
        actor.defaultAnim = "animation"
        actor.setName("stump_spn")
        actor.setScale(0.78124994f)
        actor.setWorldX(loc.getData()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(loc.getData()[1])
        actor.updateTransform()
        root.addChild(actor)
    }

    /**
     * Uses node 8 like the snowman but without its offset, one unit further in z. It is visible
     * only when the season id is autumn or winter, and culling is turned off on the object.
     */
    fun placeTreeAdd(spineObject: SpineObject) {
        val loc = arena.nav.getNode(8).getPosition()
        val actor = SpineActor(view, spineObject)
        actor.setName("tree_add_spn")
        actor.defaultAnim = "storm_leaf"
        actor.setScale(0.78124994f)
        actor.setWorldX(loc.getData()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(loc.getData()[1] + 1f)
        actor.updateTransform()
        root.addChild(actor)
        val skinName = landscape.getContext().state.season.getId()
        actor.setVisible(ListUtil.listOf("autumn", "winter").contains(skinName))
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        spineObject.setUseCulling(false)
    }

    /**
     * Unlike the other place methods, this one returns the actor, placed at node 33 two units
     * further in z, with its skin chosen by season id.
     */
    fun placeWell(wellObj: SpineObject): SpineActor {
        val skinName = landscape.getContext().state.season.getId()
        val well = wellObj
        well.getSkeleton().setSkin(skinName)
        well.getSkeleton().setToSetupPose()
        well.setSlotColorTransform(
            "well",
            floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val loc = arena.nav.getNode(33).getPosition()
        val actor = SpineActor(view, wellObj)
        actor.setName("well_spn")
        actor.defaultAnim = "animation"
        actor.setScale(0.78124994f)
        actor.setWorldX(loc.getData()[0])
        actor.setWorldY(0f)
        actor.setWorldZ(loc.getData()[1] + 2f)
        actor.updateTransform()
        root.addChild(actor)
        return actor
    }

    /**
     * Reports through a TaskLoadListener on onFinishSignal instead of a finish callback; unlike
     * the notify helpers, it throws IllegalStateException when a successful task has no object.
     */
    fun loadDoor(onLoaded: ActionFn): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(), archivePath, "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.addListener(TaskLoadListener(task, onLoaded))
        return task
    }

    /**
     * Creates a hidden [SpineActor] for the given skeleton. Once loaded, the actor is passed to
     * [onLoaded] and added to the scene root, unless the arena is disposed by then.
     *
     * @param fileName asset file name
     * @param skeletonName actor name, also the skeleton file name without extension
     * @param atlasName name of the atlas
     * @param defAnimation default animation of the actor
     * @param scale scale of the actor
     * @param onLoaded called with the actor once it is loaded
     * @return actor instance
     */
    fun createSpineObject(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: ActionFn = { doNothing(it) }
    ): SpineActor {
        // The actor starts hidden and nothing here shows it; skeletonFiles holds the one file
        // skeletonName.skel.
        val actor = SpineActor(view)
        actor.setVisible(false)
        actor.setName(skeletonName)
        actor.setAssetName(fileName)
        actor.setAtlasName(atlasName)
        actor.skeletonFiles = arrayOf("$skeletonName.skel")
        actor.setDefaultAnim(defAnimation)
        actor.setScale(scale)
        // addWhenActive runs onLoaded before adding the actor to the arena container and skips
        // both if the arena has been disposed by then.
        actor.loadAsync { result -> addWhenActive(this, onLoaded, actor, result) }
        return actor
    }

    fun loadSnowman(onLoaded: ActionFn): SpineLoadTask {
        val task = SpineLoadTask(landscape.getRenderer(), landscape.getSpineManager(), archivePath, "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun { event -> notifySnowmanLoaded(task, onLoaded, event) }
        return task
    }

    /**
     * Computed on every access, so it follows the landscape's directory URL.
     */
    private val archivePath: String
        get() = landscape.getDirUrl() + "/grandpa.zip"

    private val landscape: VillageLandscape
        get() = arena.landscape

    private val root: Container
        get() = arena.getContainer()

    /**
     * Throws IllegalStateException when the landscape has no view, so every method that builds an
     * actor needs one.
     */
    private val view: LandscapeView
        get() = checkNotNull(landscape.view)

    /**
     * Listener bridging loading task completion with a callback.
     */
    class TaskLoadListener(
        private val task: SpineLoadTask,
        private val callback: ActionFn
    ) : EventListener<Any?> {
        /**
         * Handle load completion signal.
         */
        fun handleLoaded(value: TaskEvent) {
            // A cancelled or failed task ends without calling back.
            if (task.isCancelled() || !task.isSuccess()) return
            val obj = task.getObj() ?: throw IllegalStateException("Required value was null.")
            callback.invoke(obj)
        }

        override fun onEvent(event: Any?) {
            // Every event is cast to TaskEvent; an event of another type throws
            // ClassCastException.
            handleLoaded(event as TaskEvent)
        }
    }

    companion object {
        /**
         * The notify helpers ignore the event and read the outcome from the task; on success the
         * object is passed on as it is, even when it is null.
         */
        private fun notifySnowmanLoaded(
            task: SpineLoadTask,
            callback: ActionFn,
            value: TaskEvent
        ): UnitResult {
            if (!task.isCancelled() && task.isSuccess()) callback.invoke(task.getObj())
            return UnitResult.INSTANCE
        }

        private fun notifyLogLoaded(
            task: SpineLoadTask,
            callback: ActionFn,
            value: TaskEvent
        ): UnitResult {
            if (!task.isCancelled() && task.isSuccess()) callback.invoke(task.getObj())
            return UnitResult.INSTANCE
        }

        private fun notifyTreeAddLoaded(
            task: SpineLoadTask,
            callback: ActionFn,
            value: TaskEvent
        ): UnitResult {
            if (!task.isCancelled() && task.isSuccess()) callback.invoke(task.getObj())
            return UnitResult.INSTANCE
        }

        private fun notifyWellLoaded(
            task: SpineLoadTask,
            callback: ActionFn,
            value: TaskEvent
        ): UnitResult {
            if (!task.isCancelled() && task.isSuccess()) callback.invoke(task.getObj())
            return UnitResult.INSTANCE
        }

        /**
         * Runs when a bucket that was still loading finishes: the default mix of 0.25 is set
         * before empty is played, and callback gets the cached actor.
         */
        private fun applyEmptyAnimation(
            callback: ActionFn?,
            obj: SpineActor,
            actor: SpineActor
        ): UnitResult {
            actor.spine.setDefaultMix(0.25f)
            actor.spine.setAnimation(0, "empty", false, false)
            callback?.invoke(obj)
            return UnitResult.INSTANCE
        }

        private fun notifyBucketLoaded(callback: ActionFn?, actor: Any?): UnitResult {
            callback?.invoke(actor)
            return UnitResult.INSTANCE
        }

        private fun notifySosiskaLoaded(
            callback: ActionFn?,
            obj: SpineActor,
            actor: SpineActor
        ): UnitResult {
            callback?.invoke(obj)
            return UnitResult.INSTANCE
        }

        private fun notifyStickLoaded(
            callback: ActionFn?,
            obj: SpineActor,
            actor: SpineActor
        ): UnitResult {
            callback?.invoke(obj)
            return UnitResult.INSTANCE
        }

        private fun notifyWaterPluhLoaded(
            callback: ActionFn?,
            obj: SpineActor,
            actor: SpineActor
        ): UnitResult {
            callback?.invoke(obj)
            return UnitResult.INSTANCE
        }

        private fun notifyWaterSplashLoaded(
            callback: ActionFn?,
            obj: SpineActor,
            actor: SpineActor
        ): UnitResult {
            callback?.invoke(obj)
            return UnitResult.INSTANCE
        }

        /**
         * Default onLoaded for createSpineObject, for callers that need no notice.
         */
        private fun doNothing(actor: Any?): UnitResult {
            return UnitResult.INSTANCE
        }

        /**
         * Checks isDisposed at load time, not at creation, so an arena torn down during loading
         * neither calls back nor gains the child.
         */
        private fun addWhenActive(
            objects: VillageObjects,
            callback: ActionFn,
            obj: SpineActor,
            actor: SpineActor
        ): UnitResult {
            if (!objects.arena.isDisposed) {
                callback.invoke(obj)
                objects.arena.getContainer().addChild(obj)
            }
            return UnitResult.INSTANCE
        }
    }
}

/**
 * The stick grandpa throws for the dog: one actor for the village this view shows, made on the first
 * call and shared after.
 */
fun LandscapeView.createStickActor(): SpineActor = VillageObjects((landscape as VillageLandscape).arena).getStick()
