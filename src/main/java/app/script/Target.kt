/*
 * Describes where an actor should go: a nav node, a fixed x and/or z, or an x drawn once from
 * xRange, plus offsets and an optional fixed direction. Scripts call computeTarget or
 * computeWorldPlacement to turn it into a world x, a world z and a facing direction of 1 or 2, and
 * the actor's current x decides the side. applyToActor puts an actor there at once. Positions that
 * cannot be resolved throw through check or error instead of yielding NaN. The JvmName functions
 * are set and get forms under distinct JVM names that write the same properties.
 */
package app.script

import animation.transition.MoveTo
import app.animal.Animal
import util.DirectionMath
import level.LevelInfo
import geom.Vector2
import app.nav.MovePath
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.random.Random

open class Target {
    constructor()

    constructor(nodeId: Int) : this() {
        this.nodeId = nodeId
    }

    constructor(x: Float, z: Float) : this() {
        this.x = x
        this.z = z
    }

    constructor(x: Float) : this() {
        this.x = x
    }

    constructor(x: Float, levelId: LevelInfo.LevelId) : this() {
        this.x = x
        this.levelId = levelId
    }

    var levelId: LevelInfo.LevelId = LevelInfo.LevelId.unknown()
    /**
     * -1 means no node, and every resolver then falls back to x, z or xRange.
     */
    var nodeId: Int = -1
    /**
     * NaN marks x and z as unset, and isPositioned and the resolvers test for it.
     */
    var x: Float = Float.NaN
    var z: Float = Float.NaN
    var segments: Array<Segment> = emptyArray()
    var enabled = false
    // 0 means no fixed direction
    var direction = 0
    var adjustDirection = true
    val renderPhase = MoveTo.Phase.AFTER_DST
    var xOffset = 0f
    var zOffset = 0f
    /**
     * When set, holds two offsets: computeTarget pairs index 0 with direction 2 and index 1 with
     * direction 1, while offsetForLevel indexes it through DirectionMath.sideIndex.
     */
    var levelOffsets: Array<Float>? = null
    var fixedLevel = false
    var blocking = false

    /**
     * The rank of the target among targets that want the same spot.
     */
    var priority = 0

    /**
     * How near the actor must come for the target to count as reached (0: right there).
     */
    var distance = 0f

    /**
     * With no node and no x: the x is picked at random in [xRange[0], xRange[1]], once.
     */
    var xRange: Array<Float>? = null

    private fun pickX() {
        val range = xRange
        if (x.isNaN() && range != null) {
            // Random.nextFloat lies in [0, 1), so x lands in [range[0], range[1]). A range of
            // 10..20 and a draw of 0.25 give 12.5, which later calls keep because x is no longer
            // NaN.
            x = range[0] + Random.nextFloat() * (range[1] - range[0])
        }
    }

    var prepared = false
        protected set

    fun setOffsets(value: Vector2) {
        xOffset = value.data[0]
        zOffset = value.data[1]
    }

    fun applyToActor(actor: LandscapeActor) {
        // A known level id is copied onto Animals only, and other actors keep theirs.
        if (levelId != LevelInfo.LevelId.unknown() && actor is Animal) {
            actor.currentLevelId = levelId
        }

        if (isPositioned) {
            // The actor's current script must be a ScriptSpineActor, and any other script throws
            // ClassCastException here.
            val s = actor.currentScript as ScriptSpineActor
            val (pos, dir) = computeWorldPlacement(s)
            actor.setWorldPositionXZ(pos)
            actor.setDirection(dir)
        } else if (direction != 0) {
            actor.setDirection(direction)
        }
    }

    /**
     * Compute world X position and direction for this target.
     * @return Pair(worldX, direction)
     */
    fun computeTarget(s: ScriptSpineActor): Pair<Float, Int> {
        val worldX = s.navigation.worldX
        val offsets = levelOffsets
        val target = if (nodeId == -1) {
            pickX()
            // Throws IllegalStateException when neither x nor xRange is set.
            check(!x.isNaN())
            x
        } else {
            // Node targets add xOffset here, and the level offset is added below only when a
            // direction is fixed.
            s.nav.getNode(nodeId).position.data[0] + xOffset
        }

        if (direction != 0) {
            return Pair(target + offsetForLevel(direction), direction)
        }

        if (offsets == null) {
            // Faces toward the target: 2 when it lies at a larger x, otherwise 1, including when
            // the actor is already on it.
            val dir = if (worldX < target) 2 else 1
            return Pair(target, dir)
        }

        val xRight = target + offsets[0]
        val xLeft = target + offsets[1]
        // Picks the nearer side. With target 100, offsets [5, -5] and the actor at 90, the right
        // spot 105 is 15 away and the left spot 95 is 5 away, giving (95, 1); ties pick the left
        // side.
        return if (abs(worldX - xRight) < abs(worldX - xLeft)) {
            Pair(xRight, 2)
        } else {
            Pair(xLeft, 1)
        }
    }

    fun offsetForLevel(i: Int): Float {
        val offsets = levelOffsets ?: return 0f
        // An argument that disagrees with a fixed direction is replaced by the fixed one, and with
        // no fixed direction the argument is used.
        val d = if (matchesLevel(i)) i else direction
        return offsets[DirectionMath.sideIndex(d) - 1]
    }

    /**
     * True when any of node, x, z or xRange is set, and an xRange not yet drawn still counts.
     */
    val isPositioned: Boolean
        get() = nodeId != -1 || !x.isNaN() || !z.isNaN() || xRange != null


    class Segment(val index: Int, private val level: Int = 0) {

        /**
         * Level 0 applies to every level, and any other level applies only to its exact match.
         */
        fun appliesToLevel(i: Int): Boolean {
            val d = level
            return d == 0 || i == d
        }


    }

    fun matchesLevel(i: Int): Boolean {
        return direction == 0 || i == direction
    }

    override fun toString(): String {
        return "Target, nodeId=$nodeId, x=$x, z=$z, levelId=${levelId.getStringId()}, xOffset=$xOffset, zOffset=$zOffset"
    }

    /**
     * Compute both the world position and direction from this target in a single call.
     */
    fun computeWorldPlacement(s: ScriptSpineActor): Pair<Vector2, Int> {
        val (x, direction) = computeTarget(s)
        // z resolves on its own path, so x may come from the node or x while z comes from a level.
        val pos = Vector2(x, computeWorldZ(s))
        return Pair(pos, direction)
    }

    fun getWorldPosition(s: ScriptSpineActor): Vector2 = computeWorldPlacement(s).first

    fun computeWorldX(nav: MovePath, d: Int): Float {
        val x = if (nodeId == -1) {
            pickX()
            check(!x.isNaN())
            x
        } else {
            // The node x here does not include xOffset, and only offsetForLevel(d) is added.
            nav.getNode(nodeId).position.data[0]
        }
        return x + offsetForLevel(d)
    }

    fun computeWorldZ(s: ScriptSpineActor): Float =
        when {
            // Resolution order is node, explicit z, the target's level, then the navigating
            // Animal's current level; with none of these, error throws IllegalStateException.
            nodeId != -1 -> computeZFromNav(s.nav)
            !z.isNaN() -> z
            else -> {
                val targetLevelId = when {
                    levelId != LevelInfo.LevelId.unknown() -> levelId
                    s.navigation is Animal -> (s.navigation as Animal).currentLevelId
                    else -> LevelInfo.LevelId.unknown()
                }
                if (targetLevelId != LevelInfo.LevelId.unknown()) {
                    s.levelMap.getLevel(targetLevelId).worldZ
                } else {
                    error("No way to resolve z")
                }
            }
        }

    fun computeZFromNav(nav: MovePath): Float = if (nodeId == -1) {
        // Throws when there is no node and z is unset.
        check(!z.isNaN())
        z
    } else {
        nav.getNode(nodeId).position.data[1] + zOffset
    }

    fun isApproaching(s: ScriptSpineActor): Boolean {
        val targetX = computeWorldX(s.nav, s.direction)
        val distance = targetX - s.navigation.worldX
        // Distance is the target minus the current x, so the result is true only when that gap has
        // the sign DirectionMath.sign gives for the direction, and a zero gap counts as not
        // approaching.
        return DirectionMath.sign(s.direction) * distance > 0
    }

    // The set-forms some callers use (under other JVM names: the properties' setters hold these).

    @JvmName("levelIdTo")
    fun setLevelId(value: LevelInfo.LevelId) {
        levelId = value
    }

    @JvmName("xTo")
    fun setX(value: Float) {
        x = value
    }

    @JvmName("zTo")
    fun setZ(value: Float) {
        z = value
    }

    @JvmName("levelIdOf")
    fun getLevelId(): LevelInfo.LevelId = levelId

    @JvmName("nodeIdTo")
    fun setNodeId(value: Int) {
        nodeId = value
    }

    @JvmName("segmentsTo")
    fun setSegments(value: Array<Segment>) {
        segments = value
    }

    @JvmName("adjustDirectionTo")
    fun setAdjustDirection(value: Boolean) {
        adjustDirection = value
    }

    @JvmName("xOffsetTo")
    fun setXOffset(value: Float) {
        xOffset = value
    }

    @JvmName("zOffsetTo")
    fun setZOffset(value: Float) {
        zOffset = value
    }

    @JvmName("fixedLevelTo")
    fun setFixedLevel(value: Boolean) {
        fixedLevel = value
    }

    @JvmName("enabledTo")
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    @JvmName("directionTo")
    fun setDirection(value: Int) {
        direction = value
    }

    @JvmName("directionOf")
    fun getDirection(): Int = direction

    @JvmName("nodeIdOf")
    fun getNodeId(): Int = nodeId

    /**
     * Whether the walk there may not be broken off (its move blocks).
     */
    @JvmName("blockingTo")
    fun setBlocking(value: Boolean) {
        blocking = value
    }

    /**
     * Whether the spot is any one (a scene that could not start sends its actor off so).
     */
    var randomized = false

    @JvmName("randomizedTo")
    fun setRandomized(value: Boolean) {
        randomized = value
    }

    companion object {
        /**
         * The x branch applies no offsets, while the node branch adds both xOffset and the offset
         * for the script's direction.
         */
        fun resolveX(s: ScriptSpineActor, target: Target): Float = if (target.nodeId == -1) {
            target.pickX()
            check(!target.x.isNaN())
            target.x
        } else {
            s.nav.getNode(target.nodeId).position.data[0] + target.xOffset +
                target.offsetForLevel(s.direction)
        }
    }
}
