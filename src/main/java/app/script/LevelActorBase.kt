package app.script

import spine.actor.SpineActor
import level.LevelInfo
import script.ActorScript

/**
 * Subclasses supply the view through createView() and may opt out through checkEnabled(); the
 * public methods only forward to them.
 */
abstract class LevelActorBase : LevelActor {
    constructor() : super()

    constructor(value: Float, levelId: LevelInfo.LevelId) : super(value, levelId)

    fun isEnabled(): Boolean = checkEnabled()

    @get:JvmName("enabledOf")
    val isEnabled: Boolean
        get() = checkEnabled()

    // The actor is not used; every actor gets the view made by createView().
    fun createViewFor(spineActor: SpineActor): ActorScript = createView()

    protected open fun checkEnabled(): Boolean = true

    protected open fun createView(): ActorScript = createScript()

    /**
     * createView under the name some placements give it.
     */
    protected open fun createScript(): ActorScript = error("no view for " + this)
}
