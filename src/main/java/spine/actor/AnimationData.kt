package spine.actor

/**
 * The animation a track was given: its name and whether it loops.
 */
data class AnimationData(val name: String, val loop: Boolean)
