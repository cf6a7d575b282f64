package app.script

import spine.actor.SpineActor
import level.LevelInfo
import script.ActorScript

/**
 * Subclasses supply the script through createScript() and may opt out through checkEnabled(); the
 * public methods only forward to them.
 */
abstract class LevelActorBase : LevelActor {
    constructor() : super()

    constructor(value: Float, levelId: LevelInfo.LevelId) : super(value, levelId)

    fun isEnabled(): Boolean = checkEnabled()

    @get:JvmName("enabledOf")
    val isEnabled: Boolean
        get() = checkEnabled()

    // The actor is not used; every actor gets the script made by createScript().
    fun createScriptFor(spineActor: SpineActor): ActorScript = createScript()

    protected open fun checkEnabled(): Boolean = true

    protected open fun createScript(): ActorScript = error("no view for " + this)
}
