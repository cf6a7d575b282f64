package animation.transition

/**
 * Plays the animation once on track 0 and finishes when it has played.
 */
class PlayAnimation(name: String) : IdleTask(name)
