package app.script

/**
 * Fixed places in the village: the house door's depth and the pseudo depths that draw an actor in
 * front of (+1) or behind (-1) the house and its door.
 */
object Constants {
    /**
     * World z of the house door (the door actor stands there; humans leave and enter there).
     */
    const val doorWorldZ = 1200f

    /**
     * Pseudo depth of the door: the door is drawn at its own depth.
     */
    const val doorPseudoZ = doorWorldZ

    /**
     * Pseudo depth of the house front, the wall the door is in.
     */
    fun housePseudoZ(): Float = doorPseudoZ
}
