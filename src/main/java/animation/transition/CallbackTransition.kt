/*
 * Runs the given callback on the stage when started, then finishes in the same call.
 */
package animation.transition

import app.script.ScriptSpineActor

class CallbackTransition(private val callback: (ScriptSpineActor) -> Unit) : Transition() {
    private val label = "callback"

    override fun describe(): String {
        return label
    }

    override fun start() {
        callback.invoke(stage)
        finish()
    }
}
