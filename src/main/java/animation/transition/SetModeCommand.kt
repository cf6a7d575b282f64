/*
 * Makes the navigation visible and switches the actor's gait. "walk" and "run" use stage helpers,
 * and any other mode is stored as walkName.
 */
package animation.transition

class SetModeCommand(private val mode: String) : Transition() {
    private val description: String = "setMode($mode)"
    override fun describe(): String = description

    override fun start() {
        stage.navigation.setVisible(true)
        when (mode) {
            "walk" -> stage.startWalking()
            "run" -> stage.startRunning()
            else -> stage.actor.walkName = mode
        }
        finish()
    }
}
