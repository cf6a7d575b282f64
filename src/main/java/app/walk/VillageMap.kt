/*
 * Builds the village's levels from a navigation path. Each scene's depth comes from the second
 * coordinate of a chosen node's position, and the road's two side lanes are placed relative to the
 * road. All six levels are kept in one array and four of them in a visible array. Lookups by id
 * and string id go through the LevelMap base. DepthSpan reports the lowest depth over either set,
 * optionally lowered by the map's limit.
 */
package app.walk

import level.LevelInfo
import level.LevelMap
import app.nav.MovePath

class VillageMap(nav: MovePath) : LevelMap() {
    @get:JvmName("backyardField")
    private val backyard: BackyardScene
    private val bench: BenchLevel
    private val tree: TreeScene
    private val road: RoadScene
    private val aboveRoad: WalkLevel
    private val belowRoad: WalkLevel
    /**
     * Declared before the init block, so it already holds 100 when the road's depth is computed
     * there. Properties and init blocks run in declaration order.
     */
    private val limit = 100f
    private val allLevels: Array<LevelInfo>
    private val visibleLevels: Array<LevelInfo>

    init {
        backyard = BackyardScene(nav.getNode(11).getPosition().data[1])
        bench = BenchLevel(nav.getNode(34).getPosition().data[1])
        tree = TreeScene(nav.getNode(8).getPosition().data[1] + 1)
        // The road sits half the limit below its node's depth. For example, a node depth of 300
        // gives 250.
        road = RoadScene(nav.getNode(5).getPosition().data[1] - limit / 2)
        // The side lanes are offset from the road's depth, not from a node: +90 and -70. A road at
        // 250 puts them at 340 and 180.
        aboveRoad = WalkLevel(WalkLevel.LevelId.ABOVE_ROAD, road.worldZ + 90)
        belowRoad = WalkLevel(WalkLevel.LevelId.BELOW_ROAD, road.worldZ - 70)
        allLevels = arrayOf(
            backyard,
            bench,
            tree,
            aboveRoad,
            road,
            belowRoad
        )
        // Leaves out the road and its lower lane. Only these four levels are considered by
        // getSelectedLevel and bounds.
        visibleLevels = arrayOf(
            backyard,
            bench,
            tree,
            aboveRoad
        )
    }

    override fun getLevels(): Array<LevelInfo> {
        return allLevels
    }

    fun getAboveRoad(): WalkLevel {
        return aboveRoad
    }

    fun getVisibleLevels(): Array<LevelInfo> {
        return visibleLevels
    }

    fun getBackyard(): BackyardScene {
        return backyard
    }

    fun getBench(): BenchLevel {
        return bench
    }

    fun getLimit(): Float {
        return limit
    }

    fun getRoad(): RoadScene {
        return road
    }

    fun getTree(): TreeScene {
        return tree
    }

    fun getLevel(id: LevelInfo.LevelId): WalkLevel {
        // Casts whatever the base lookup returns, so the call fails if the level found is not a
        // WalkLevel.
        return getLevelById(id) as WalkLevel
    }

    fun get(id: LevelInfo.LevelId): WalkLevel = getLevel(id)

    @get:JvmName("levelIdsField")
    private val levelIds: Array<LevelInfo.LevelId> by lazy {
        collectLevelIds(this)
    }

    private fun collectLevelIds(map: VillageMap): Array<LevelInfo.LevelId> {
        return Array(map.getLevels().size) { map.getLevels()[it].getId() }
    }

    fun getLevelIds(): Array<LevelInfo.LevelId> {
        return levelIds
    }

    fun getLevelIdByStringId(stringId: String): WalkLevel.LevelId {
        // Fails with IllegalStateException when no level matches or the match is not a WalkLevel.
        // The check below fails the same way if the level carries the unknown id.
        val level = getLevelByStringId(stringId) as? WalkLevel ?: error("level not found for $stringId")
        check(level.levelId != LevelInfo.LevelId.unknown())
        return level.levelId
    }

    fun getSelectedLevel(): WalkLevel {
        // The base class picks only among the visible levels. The cast fails if the pick is not a
        // WalkLevel.
        return LevelMap.pickLevel(visibleLevels) as WalkLevel
    }

    /**
     * The depths where the village's actors are seen walking: its visible levels.
     */
    fun bounds() = DepthSpan(visibleLevels, 0f)

    /**
     * The depths of all its levels, the road's lanes too.
     */
    fun ground() = DepthSpan(allLevels, 0f)

    /**
     * The depths of all its levels with the map's limit around them.
     */
    fun extent() = DepthSpan(allLevels, limit)

    /**
     * A span of depths; its bottom is the nearest one, lowest on the view.
     */
    class DepthSpan(levels: Array<LevelInfo>, margin: Float) {
        // Lowest worldZ among the levels, minus the margin. For example, depths 180 and 250 with a
        // margin of 100 give 80. minOf would throw on an empty array, but the map only passes its
        // non-empty arrays.
        private val bottom = levels.minOf { it.worldZ } - margin

        fun bottom() = bottom
    }
}
