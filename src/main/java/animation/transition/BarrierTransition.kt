/*
 * Acts as a sync point for all tags: each tick it returns early while any tag with an aiFunc runs
 * a step of another type, then releases every other tag's controller and finishes.
 */
package animation.transition

class BarrierTransition : Transition() {
    private val label = "Barrier"

    override fun describe(): String {
        return label
    }

    override fun onTick(dt: Float) {
        for (actor in stage.tags) {
            if (actor.aiFunc != null && actor.scriptControllerInstance.currentTypeKey() != BarrierTransition::class) {
                return
            }
        }

        // Iterates over a snapshot copy of the tags.
        for (actor in stage.tags.toList()) {
            if (actor != stage) {
                actor.scriptControllerInstance.release()
            }
        }

        finish()
    }


    override fun start() {

    }
}
