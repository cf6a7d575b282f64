/*
 * Drives an Animal across a walk scene and between levels, as a base that concrete scripts extend.
 * prepareWalk parks the animal off the viewport and walkIn queues movement commands that bring it
 * into view. pickRandomLevel and walkToLevel choose a reachable level and schedule the arrival,
 * which moves the animal's direction, level id and worldX to the new level. Every step reads and
 * writes the same animal state: direction, currentLevelId, worldX and worldZ. The inner
 * ExitWalkScript takes the animal back out of view, and TurnActivity plays a turn animation and
 * then flips the direction.
 */
package app.animal

import animation.transition.GaitTransition
import animation.transition.MoveTo
import animation.transition.SetModeCommand
import animation.transition.StopMoveCommand
import animation.transition.Transition
import app.script.ActivityResult
import app.script.ScriptSpineActor
import app.script.Target
import app.walk.BenchLevel
import app.walk.WalkLevel
import log.Log
import geometry.LineMath
import level.LevelInfo
import util.DirectionMath
import rs.lib.mp.spine.SpineTrackEntry
import script.ActorScript
import spine.actor.AnimParams
import geometry.MutableVector2
import geom.Vector2
import kotlin.math.abs
import kotlin.random.Random

abstract class WalkScript(id: String) : ScriptSpineActor(id) {

    /**
     * Set to true when walkToLevel schedules a level change and to false once arriveAtLevel has
     * run.
     */
    private var moving = true

    val animal: Animal
        get() = actor as Animal

    val currentLevel: WalkLevel
        get() = animal.currentLevel

    val levelId: LevelInfo.LevelId
        get() = animal.currentLevelId

    protected val viewportEdgeX: Float
        get() = currentLevel.getStart(direction)

    /**
     * A walk's activity is the walk itself: it ends, and the animal's activity (the scene it walks
     * in) goes on.
     */
    override fun finishActivity() {
        finish()
    }

    /**
     * Returns 0 when the current animation's last path segment contains "turn" or it sits under
     * "walk/transition/", so the next animation starts with no crossfade; for example, "walk/turn"
     * gives the segment "turn".
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur.substringAfterLast("/").contains("turn")) {
            return 0f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * Multiplying by the direction sign makes one test serve both directions: with sign -1, an
     * edge of 100 and worldX 80, dx is -20 and the product is 20 > 0, so the target counts as
     * passed.
     */
    protected fun hasPassedTarget(): Boolean {
        val dx = animal.worldX - viewportEdgeX // positive when passed target
        return dx * DirectionMath.sign(direction) > 0f
    }

    /**
     * Picks one direction key from findTargets at random, with each key equally likely, and
     * returns its target; returns null when no target lies ahead.
     */
    fun pickRandomLevel(): Target? {
        val targetMap = this.findTargets()
        if (targetMap.isEmpty()) {
            return null
        }
        val vDirection = targetMap.keys.elementAt(Random.nextInt(targetMap.size))
        return targetMap.getValue(vDirection)
    }

    fun playPose(pose: AnimalPose) {
        val command = animal.resolvePose(pose)
        add(command)
    }

    /**
     * The animal points at the script as its animation controller while it runs, and the lambda
     * passed to addScript sets that back to null.
     */
    protected fun startScript(script: ScriptSpineActor) {
        animal.animationController = script
        addScript(script) {
            animal.animationController = null
        }
    }

    /**
     * Fills an unknown level with the level map's selected level and a zero direction with 1 or 2
     * at random, then places the animal off the viewport on the side opposite its direction.
     */
    fun prepareWalk() {
        stopActor()
        if (animal.currentLevelId == LevelInfo.LevelId.unknown()) {
            animal.currentLevelId = animal.levelMap.getSelectedLevel().levelId
        }
        if (animal.direction == 0) {
            // pick a random direction
            animal.direction = if (Random.nextBoolean()) 1 else 2
        }
        animal.worldX = animal.getOffViewportWorldX(DirectionMath.opposite(animal.direction))
    }

    /**
     * The arrival direction is the opposite of the current direction, or of targetDirection when
     * the two differ, and that case adds 30000 to the delay. With transitionTimeTo at 10000,
     * direction 1 and targetDirection 2, the callback fires after 40000 with opposite(2).
     */
    fun walkToLevel(nextLevelId: LevelInfo.LevelId, targetDirection: Int, onArrived: (() -> Unit)? = null) {
        moving = true
        var delay = animal.transitionTimeTo(nextLevelId)
        val direction = animal.direction
        var newDirection = DirectionMath.opposite(direction)
        if (targetDirection != direction) {
            // turning to another direction takes longer
            delay += 30000L
            newDirection = DirectionMath.opposite(targetDirection)
        }
        addDelayedCallback(delay) {
            arriveAtLevel(newDirection, nextLevelId, onArrived)
        }
    }

    /**
     * Keeps the current direction, so no turn delay is added.
     */
    fun walkToLevelFacing(nextLevelId: LevelInfo.LevelId, onArrived: (() -> Unit)? = null) {
        walkToLevel(nextLevelId, animal.direction, onArrived)
    }

    /**
     * On the bench level facing direction 1, the bench entry path is used instead. Otherwise the
     * target is 200 short of the level's end in the travel direction, and the actor is placed at
     * the screen edge on the opposite side.
     */
    fun walkIn() {
        if (levelId == WalkLevel.LevelId.BENCH && direction == 1) {
            walkInToBench()
            return
        }
        val targetX = Target(currentLevel.getEnd(direction), currentLevel.worldZ).x - 200f * DirectionMath.sign(direction)
        val side = DirectionMath.opposite(direction)
        actor.worldZ = currentLevel.worldZ
        actor.screenX = actor.landscapeView.screenEdgeX(side) - DirectionMath.sign(direction) * actor.screenWidth / 2f
        if ((targetX - actor.worldX) * DirectionMath.sign(direction) < 0f) {
            // Already passed the spot, nothing to do
            return
        }
        // Outside the level's walk range, the actor runs to the target and then blends from run to
        // walk.
        if (actor.worldX < (currentLevel.walkRange.start) || actor.worldX > (currentLevel.walkRange.end)) {
            // Keeps at least 100 of run-up: with sign 1, a target of 500 and worldX 450, the gap
            // is 50, so worldX becomes 400.
            if ((targetX - actor.worldX) * DirectionMath.sign(direction) < 100){
                actor.worldX = targetX - 100f * DirectionMath.sign(direction)
            }
            add(SetModeCommand("run"))
            val move = MoveTo(Vector2(targetX, currentLevel.worldZ))
            move.setForward(true)
            move.setClamped(false)
            add(move)
            add(GaitTransition("run/run_walk"))
        }
        // Both the run-in case and the in-range case end by queueing walkForward.
        addCallbackLater {
            walkForward(it)
        }
    }

    /**
     * Forces walkName + "/turn" when either angle is 0 or the angles differ by 90 or more; for
     * example, 45 and 135 differ by 90, so the turn is used. Returns null otherwise.
     */
    override fun getAnimationCandidates(cur: String, next: String): Array<String>? {
        val curAngle = animal.getAngleByAnimation(cur)
        val nextAngle = animal.getAngleByAnimation(next)
        if (curAngle == 0 || nextAngle == 0 || abs(curAngle - nextAngle) >= 90) {
            val name = actor.walkName + "/turn"
            return arrayOf(name)
        }
        return null
    }

    /**
     * Filter used by findTargets to drop levels this script may not move to; this default allows
     * every pair.
     */
    open fun canTransition(from: LevelInfo.LevelId, to: LevelInfo.LevelId): Boolean {
        return true
    }

    companion object {
    }

    /**
     * Queues a walk toward a point 200 ahead in the travel direction at the current depth, with
     * exact arrival turned off.
     */
    private fun walkForward(it: ActorScript) {
        addCommand(SetModeCommand("walk"))
        val move = MoveTo(Vector2(actor.worldX + 200f * DirectionMath.sign(direction), actor.worldZ))
        move.setForward(true)
        move.setExact(false)
        addCommand(move)
    }

    /**
     * State is updated before the callback runs, so the callback sees the new level, the new
     * direction and the off-viewport position.
     */
    private fun arriveAtLevel(newDirection: Int, nextLevelId: LevelInfo.LevelId, callback: (() -> Unit)?) {
        animal.direction = newDirection
        animal.currentLevelId = nextLevelId
        animal.worldX = animal.getOffViewportWorldX(DirectionMath.opposite(newDirection))
        moving = false
        callback?.invoke()
    }

    /**
     * Queues commands only when the off-viewport X at ground depth lies beyond benchX, which is
     * 450 short of the bench's maxWidth. The actor then runs in from depth 1400, either from the
     * point LineMath.intersect returns or from off viewport at 1400 by way of (maxX, 1400). It
     * then moves to (benchX, groundZ) and ends in walk mode.
     */
    private fun walkInToBench() {
        val bench = BenchLevel.Companion
        val benchX = bench.maxWidth - 450f
        val groundZ = levelMap.getBench().worldZ
        val maxX = bench.maxWidth
        val side = DirectionMath.opposite(direction)
        val offViewportWorldX = actor.getOffViewportWorldX(side, groundZ)
        if (offViewportWorldX > benchX) {
            add(SetModeCommand("run"))
            val farOffViewportWorldX = actor.getOffViewportWorldX(side, 1400f)
            if (farOffViewportWorldX < maxX) {
                val p =
                    LineMath.intersect(
                        groundZ,
                        benchX,
                        maxX,
                        1400f,
                        offViewportWorldX,
                        farOffViewportWorldX
                    ) ?: error("these lines must intersect")
                actor.worldX = p.first
                actor.worldZ = p.second
            } else {
                actor.worldX = actor.getOffViewportWorldX(side, 1400f)
                actor.worldZ = 1400f
                add(MoveTo(Vector2(maxX, 1400f)))
            }
            add(MoveTo(Vector2(benchX, groundZ)))
            add(GaitTransition("run/run_walk"))
            add(SetModeCommand("walk"))
        }
    }

    /**
     * Skips targets whose resolved X is behind the actor in its facing direction. Each segment
     * with a valid index that applies to the animal's direction must map to a level object, and a
     * missing one throws. A later target with the same index replaces an earlier one.
     */
    private fun findTargets(): MutableMap<Int, Target> {
        val targetsByDirection = mutableMapOf<Int, Target>()
        for (target in currentLevel.targets()) {
            if (DirectionMath.sign(actor.direction) * (Target.resolveX(
                    this,
                    target
                ) - actor.worldX) < 0f
            ) {
                continue
            }
            for (segment in target.segments) {
                val index = segment.index
                if (DirectionMath.isValid(index)) {
                    if (!segment.appliesToLevel(animal.direction)) {
                        continue
                    }
                    val levelObject = animal.findLevelObject(index)
                    if (levelObject == null) {
                        throw IllegalStateException("level not found, levelId=${levelId}, vDirection=$index")
                    }
                    if (!canTransition(levelId, levelObject.levelId)) {
                        continue
                    }
                    targetsByDirection[index] = target
                }
            }
        }
        return targetsByDirection
    }

    /**
     * Exit script whose onEnter picks one of three ways out of view.
     */
    inner class ExitWalkScript : ScriptSpineActor("ExitOffscreen") {

        /**
         * Passes on every activity.
         */
        override fun handleActivity(activityId: String): ActivityResult {
            return ActivityResult.PASS
        }

        /**
         * Walks to the level's start for direction 2. It then heads toward depth worldZ + 300,
         * either to the point LineMath.intersect returns or through (maxX, farZ) to the
         * off-viewport X at that depth. It stops at the end.
         */
        private fun walkOutOfView() {
            val startX = currentLevel.getStart(2)
            val worldZ = actor.worldZ
            add(SetModeCommand("walk"))
            add(MoveTo(Vector2(startX, worldZ)))
            val offViewportWorldX = actor.getOffViewportWorldX(direction, worldZ)
            val maxX = BenchLevel.maxWidth
            val farZ = currentLevel.worldZ + 300f
            val farOffViewportWorldX = actor.getOffViewportWorldX(direction, farZ)
            if (farOffViewportWorldX < maxX) {
                val p =
                    LineMath.intersect(
                        worldZ,
                        startX,
                        maxX,
                        farZ,
                        offViewportWorldX,
                        farOffViewportWorldX
                    ) ?: error("these lines must intersect")
                add(MoveTo(Vector2(p.first, p.second)))
            } else {
                add(MoveTo(Vector2(maxX, farZ)))
                add(MoveTo(Vector2(actor.getOffViewportWorldX(direction, farZ), farZ)))
            }
            add(StopMoveCommand())
        }

        private fun walkToOffscreenEdge(it: ActorScript) {
            val edgeX = actor.getOffViewportWorldX(direction)
            addCommand(MoveTo(Vector2(edgeX, actor.worldZ)))
        }

        /**
         * edgeX is the walk range start for direction 1 and the end otherwise. When the
         * off-viewport X lies beyond that edge, the actor first walks to the edge if it is still
         * ahead, then switches to a run.
         */
        private fun startExit(it: ActorScript) {
            val directionSign = DirectionMath.sign(direction)
            val currentDirection = direction
            val range = currentLevel.walkRange
            val edgeX: Float = if (currentDirection == 1) range.start else range.end
            var offscreenX = actor.getOffViewportWorldX(direction)
            val worldX = actor.worldX
            val worldZ = actor.worldZ
            val directionSignF = directionSign.toFloat()
            if ((offscreenX - edgeX) * directionSignF > 0.0f) {
                if (directionSignF * (edgeX - worldX) > 0.0f) {
                    addCommand(MoveTo(Vector2(edgeX, worldZ)))
                }
                addCommand(GaitTransition("run/walk_run"))
                addCommand(SetModeCommand("run"))
            }
            // The off-viewport X is computed again when the callback runs rather than reusing the
            // earlier value, while worldZ keeps the value captured at the start.
            addCallback {
                offscreenX = actor.getOffViewportWorldX(direction)
                addCommand(MoveTo(Vector2(offscreenX, worldZ)))
            }
            addCommand(StopMoveCommand())
        }

        /**
         * A running animal just moves to the off-viewport edge and stops. A suspended one facing 2
         * on the bench level uses walkOutOfView, and any other suspended one uses startExit.
         */
        override fun onEnter() {
            if (!animal.isSuspended()) {
                addCallbackLater {
                    walkToOffscreenEdge(it)
                }
                add(StopMoveCommand())
                return
            }
            if (direction == 2 && levelId == WalkLevel.LevelId.BENCH) {
                walkOutOfView()
                return
            }
            addCallbackLater {
                startExit(it)
            }
        }
    }


    /**
     * Plays a turn animation on track 0, then reverses the direction and restarts the horizontal
     * velocity; targetDirection must be 1 or 2.
     */
    inner class TurnActivity(private val targetDirection: Int) : Transition() {

        private val animationName: String

        private var inPlace = false

        init {
            animationName = "turn(" + DirectionMath.toName(targetDirection) + ")"
            require(targetDirection in listOf(1, 2))
        }

        private fun getAnimationSuffix(): String {
            if (inPlace) {
                return "turn_in_place"
            }
            return "turn"
        }

        override fun describe(): String {
            return animationName
        }

        /**
         * Damps the velocity toward zero on every tick while the turn plays. When track 0 is
         * empty, the turn logs an error and finishes.
         */
        override fun onTick(dt: Float) {
            scriptQueue.dampVelocity(MutableVector2(0.0f), 4.0f, dt)
            val entry: SpineTrackEntry? = actor.tracks[0]
            if (entry == null) {
                val exception =
                    IllegalStateException("Animation missing on track, actor.name=${actor.name}, animationName=${getAnimationSuffix()}")
                Log.error(exception)
                finish()
                return
            }
            // Once the turn completes, the velocity is cleared and its x component is set to speed
            // times the new direction sign, divided by the queue scale. For the "walk" gait it is
            // also scaled by the speed factor.
            if (entry.isComplete()) {
                direction = DirectionMath.opposite(direction)
                val velocity = scriptQueue.velocity
                velocity.data[0] = 0.0f
                velocity.data[1] = 0.0f
                velocity.data[2] = 0.0f
                velocity.data[0] = speed * DirectionMath.sign(direction) / scriptQueue.scale
                if (actor.walkName == "walk") {
                    velocity.data[0] = velocity.data[0] * actor.getSpeedFactor()
                }
                finish()
            }
        }

        /**
         * When the actor already faces targetDirection, the turn finishes at once with no
         * animation.
         */
        override fun start() {
            actor.setVisible(true)
            if (targetDirection == direction) {
                finish()
                return
            }
            var name = actor.walkName + "/" + getAnimationSuffix()
            if (spineObject.state.hasAnimation(name)) {
                startWalking()
                name = actor.walkName + "/" + getAnimationSuffix()
            }
            trackController.setAnimation(0, AnimParams(name, false))
        }

        /**
         * Must be called before start, because start builds the animation name from the suffix.
         */
        fun setInPlace(inPlace: Boolean) {
            this.inPlace = inPlace
        }
    }
}
