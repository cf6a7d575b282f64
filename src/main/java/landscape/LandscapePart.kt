package landscape

import context.LandscapeHolder
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.LandscapeContainer

/**
 * A part of a landscape, with parts of its own. Its display container is the child named mcName
 * of its parent's container (made there when missing), or, without a name, its parent's container.
 * A part is initialised with its parent, or when it is added to a part that already is; then
 * doInit() runs, before its own parts are initialised.
 */
open class LandscapePart(val mcName: String? = null) {
    var parent: LandscapePart? = null
        private set
    val children = mutableListOf<LandscapePart>()
    var height = 0f
    var distance = 0f
    var isInitialized = false
        private set
    private var partView: LandscapeView? = null
    lateinit var container: DisplayObjectContainer
        private set

    val stage: LandscapeView
        get() = checkNotNull(partView) { "Part not initialised: $mcName" }

    /**
     * The view under the names some parts give it.
     */
    val view: LandscapeView
        get() = stage

    val host: LandscapeView
        get() = stage

    /**
     * The landscape as the parts that act in it see it: its moment, its context, its nature.
     */
    val landscapeActor: LandscapeContainer
        get() = landscape

    val landscape: LandscapeContainer
        get() = stage.getLandscape()

    val landscapeContext: LandscapeHolder
        get() = landscape.context

    val scale: Float
        get() = stage.scale

    fun addPart(part: LandscapePart) {
        part.parent = this
        children.add(part)
        if (isInitialized) {
            part.init(stage)
        }
    }

    fun init(view: LandscapeView) {
        this.partView = view
        val parentContainer = parent?.container ?: view
        container = if (mcName == null) {
            parentContainer
        } else {
            parentContainer.getChildByNameOrNull(mcName) as? DisplayObjectContainer
                ?: DisplayObjectContainer().also {
                    it.name = mcName
                    parentContainer.addChild(it)
                }
        }
        isInitialized = true
        doInit()
        onInit()
        onAttach()
        children.toList().forEach { it.init(view) }
    }

    open fun dispose() {
        children.asReversed().forEach { it.dispose() }
        doDispose()
        onDispose()
        if (mcName != null) {
            container.parent?.removeChild(container)
        }
        isInitialized = false
    }

    fun advance(dt: Long) {
        doTick(dt)
        children.toList().forEach { it.advance(dt) }
    }

    protected open fun doInit() {
    }

    protected open fun doDispose() {
    }

    /**
     * Told after doInit(), under the names some parts give it.
     */
    protected open fun onInit() {
    }

    protected open fun onAttach() {
    }

    /**
     * Told after doDispose().
     */
    protected open fun onDispose() {
    }

    protected open fun doTick(dt: Long) {
    }
}
