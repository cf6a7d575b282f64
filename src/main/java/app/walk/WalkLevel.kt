/*
 * Base class for a walking level at a depth. It keeps its typed id and, on each layout, computes a
 * horizontal walk range scaled by the camera for that depth. It then hands out the range's two
 * ends in walking order for a given direction.
 */
package app.walk

import common.Range
import landscape.LandscapeView
import level.LevelInfo
import app.script.Target

open class WalkLevel(id: LevelId, y: Float) : LevelInfo(id, y) {

    private val level: LevelId = id

    val levelId: LevelId get() = level

    /**
     * Each id's string id is its lowercased name; for example, ABOVE_ROAD gives above_road.
     */
    enum class LevelId : LevelInfo.LevelId {
        BACKYARD,
        BENCH,
        TREE,
        ROAD,
        ABOVE_ROAD,
        BELOW_ROAD;

        private var steps: Array<Target> = emptyArray()

        val slug: String
            get() = this.name.lowercase()

        override fun getStringId(): String {
            return slug
        }

    }

    lateinit var walkRange: Range


    override fun layout(view: LandscapeView) {
        // range half-width and center offset, scaled for this level's depth
        val offset = -100 / view.getCamera().getScale(worldZ)
        val width = 500 / view.getCamera().getScale(worldZ)
        // The range is centered on offset and extends width to each side. At a scale of 2 that is
        // -50 ± 250, which gives -300 to 200.
        walkRange = Range(offset - width, offset + width)
    }

    // direction 2 walks from the start of the range to its end
    fun getStart(direction: Int): Float {
        return if (direction == 2) {
            walkRange.getStart()
        } else walkRange.getEnd()
    }

    /**
     * Mirrors getStart: any direction other than 2 returns the range's start, so the two methods
     * always return opposite ends.
     */
    fun getEnd(direction: Int): Float {
        return if (direction == 2) {
            walkRange.getEnd()
        } else walkRange.getStart()
    }

}
