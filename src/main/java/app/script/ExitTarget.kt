/*
 * Builds a target at the x that getOffViewportWorldX gives for the spine actor's current
 * direction. Its script runs the optional action on exit and then idles.
 */
package app.script

import animation.transition.IdleAction
import app.action.ActionFn
import script.ActorScript
import app.animal.Animal
import spine.actor.SpineActor

class ExitTarget(spineActor: SpineActor, private val action: ActionFn? = null) : LevelActorBase() {
    init {
        adjustDirection = false
        val direction = spineActor.direction
        x = spineActor.getOffViewportWorldX(direction)

        (spineActor as? Animal)?.let { levelId = it.currentLevelId } ?: run {
            z = spineActor.worldZ
        }
    }

    override fun createScript(): ActorScript {
        return object : ScriptSpineActor("exit") {
            override fun onExit() {
                action?.invoke(this)
                add(IdleAction())
            }
        }
    }
}
