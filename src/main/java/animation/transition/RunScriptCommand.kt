/*
 * Runs an actor script as one transition step. start registers a finish listener before handing
 * the script to the stage. When the script finishes, the optional callback runs and the step
 * finishes unless the stage was disposed.
 */
package animation.transition

import app.script.ScriptSpineActor
import script.ActorScript

class RunScriptCommand(private val script: ActorScript, private val onRun: ((ActorScript) -> Unit)? = null) : Transition() {
    /**
     * The script the step runs.
     */
    fun runningScript(): ActorScript = script

    private val description: String = "runScript, script=" + (if (script is ScriptSpineActor) (script.scriptId ?: script) else script)
    override fun describe(): String = description
    override fun cancel() {
        super.cancel()
        if (script.isFinished().not()) {
            script.cancel()
        }
    }

    override fun start() {
        script.onFinish.add { runStep() }
        stage.runScript(script)
    }

    private fun runStep() {
        onRun?.invoke(script)
        // The callback still runs on a disposed stage; only finish() is skipped.
        if (stage.isDisposed) return
        finish()
    }
}
