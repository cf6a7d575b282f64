package animation.transition

/**
 * The scene is over for the script where it stands (its partner gone, or the pair scene has let it
 * go): it finishes once the steps after this one have run, and what it runs in (the wander) goes
 * on.
 */
typealias ContinueTransition = FinishTransition
