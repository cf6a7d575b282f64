package animation.transition

/**
 * Holds the script here until another script lets it go (its controller's release(), as a barrier
 * does for the scripts tagged with it).
 */
class ContinueTransition : Transition() {
    override fun describe(): String = "continue"

    override fun onTick(f: Float) {
        stepUntil(f) { isCancelled }
    }
}
