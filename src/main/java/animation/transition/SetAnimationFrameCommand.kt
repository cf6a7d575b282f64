/*
 * Sets a named animation frame on the stage's actor and then finishes. When pending is set, start
 * posts that same work to the navigation thread controller instead of running it directly.
 */
package animation.transition

open class SetAnimationFrameCommand(private val animName: String) : Transition() {
    private var pending = false
    private var frame = 0

    override fun describe(): String = "setAnimationFrame($animName)"

    override fun start() {
        val kwargs: () -> Unit = {
            stage.actor.setAnimationFrameName(animName, frame)
            finish()
        }

        if (pending) {
            stage.navigation.getThreadController().post(kwargs)
            return
        }

        kwargs()
    }

    fun setPending(pending: Boolean) {
        this.pending = pending
    }
}
