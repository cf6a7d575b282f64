package village.cat

import animation.transition.Transition

/**
 * A cat's script in the cats' fight: it plans in stepFight, enters the fight's activity as it
 * plans (as the other scenes' scripts do in update), and leaves the activity as it ends.
 */
abstract class ScriptCat : CatActorBase() {
    open fun stepFight() {
    }

    /**
     * The fight is planned once, as the script begins; update only enters what stepFight planned.
     */
    override fun begin() {
        stepFight()
    }

    override fun update() {
        cat.enterGoingActivityIfAny()
    }

    /**
     * Leaving clears the cat's activity, so none outlives the script.
     */
    override fun detach() {
        cat.resetActivity()
    }

    fun switchScript(transition: Transition) {
        add(transition)
    }
}
