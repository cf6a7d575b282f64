/*
 * Runs the grandpa's mushroom-gathering walk, alternating random steps with pluck, look, kick and
 * other mushroom animations. On each think() call it picks a heading with chooseNextAngle, sizes a
 * step, and checks it with findNearestImpact. If the step is clear, it queues a rotation and an
 * immediate MoveTo. A hard impact queues its own reaction instead. BorderImpact covers the right
 * viewport edge and the top and bottom level borders, and searches for an escape heading.
 * ViewportImpact covers the screen sides: he walks off, then reappears at the side's off-screen x
 * or heads home. The waiting flag turns the next think() into a pluck turn, while onStart installs
 * the mushroom animation set and doFinish removes it.
 */
package app.grandpa

import angle.AngleConverter
import animation.transition.IdleAction
import animation.transition.MoveTo
import random.RandomSelector
import util.RandomUtil
import collision.Intersector
import util.DebugFlags
import util.DirectionMath
import app.base.GeomUtil
import geom.Segment2
import geom.Vector2
import text.IndexedNames
import log.Log
import rs.core.p
import rs.core.severe
import script.ActorScript
import spine.actor.AnimSet
import spine.actor.AnimSetConfig
import village.action.ActorUtil
import village.action.HomeAnimNames
import village.action.HomeEnterCommand
import village.action.HomeExitCommand
import village.action.RotateHumanCommand
import village.action.VillageHumanActor
import app.walk.WalkLevel
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaMushrooms: GrandpaActivity("grandpa_mushrooms") {
    /**
     * Set at random in think(); when true, the following think() runs doPluckMushroom instead of
     * planning a step.
     */
    private var waiting = false
    /**
     * Compared with elapsedSeconds * 1000 in spawnOffViewport; past it, a respawn while direction
     * is 1 sends him home.
     */
    private val maxThinkTime = 3 * 60 * 1000L // 3 минуты
    private val viewWidth = 360f
    private val viewDepth = 250f
    /**
     * Evaluated on first access and then kept, so later level depths are not re-read; with the
     * sizes below it runs from (310, topBound) to (200, bottomBound).
     */
    private val viewportRightEdge: Segment2 by lazy {Segment2(
        Vector2(innerWidth, topBound),
        Vector2(innerDepth, bottomBound)
    )  }

    /**
     * Allowed only when it is not dark and the season id is "summer" or "autumn".
     */
    override fun canStart(): Boolean {
        return !context.state.isDark() && (context.state.season.getId() == "summer" || context.state.season.getId() == "autumn")
    }

    /**
     * Since && binds tighter than ||, walk animations are accepted unless they contain "home_",
     * and every "mushrooms/idle" animation is accepted.
     */
    override fun canUseBaseAnim(baseAnim: String): Boolean {
        return baseAnim.startsWith("mushrooms/walk") && !baseAnim.contains("home_")
                || baseAnim.startsWith("mushrooms/idle")
    }

    override fun think() {
        if (waiting) {
            waiting = false
            doPluckMushroom()
            return
        }
        // Rolled before this step is planned, so the pluck turn comes after the step.
        waiting = Random.nextFloat() < 0.5f
        handleTooFar()
        val nextAngle = chooseNextAngle()
        val moveDelta = if (AngleConverter.isDiagonal(nextAngle)) {
            // Diagonal steps are 100 to 400 units long, the others only 50 to 75.
            100f + Random.nextFloat() * 300.0f
        } else {
            50f + Random.nextFloat() * 25.0f
        }
        // The target is position minus delta, as in addStep below.
        var delta = human.angle8MoveToDelta2(nextAngle, moveDelta)
        val pos = human.worldPositionXZ
        val currentAngle = (actor as? VillageHumanActor)?.directionSuffix
        p("doThinking(), delta=$delta, pos=$pos, currentAngle=$currentAngle, nextAngle=$nextAngle")
        // A soft impact only shortens the step to its delta; a hard one queues its own reaction
        // and this step is dropped.
        val impact = findNearestImpact(delta)
        if (impact != null) {
            val hard = impact.isHard
            p("impact=$impact, isHard=$hard")
            delta = impact.delta
            if (impact.hasImpact() && sqrt(delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1]) > 500.0f) {
                severe("impact delta length is too long")
            }
            if (impact.isHard) {
                impact.apply()
                return
            }
        }
        // He turns to the step's heading first (the step itself never turns him).
        addScript(RotateHumanCommand(nextAngle))
        addStep(grandpa.worldPositionXZ - delta)
    }

    /**
     * For the plain walk, a backward move mirrors the angle: 90 backward gives (360 - 90) % 360 =
     * 270, which is snapped and turned into a direction name. Other walk names go to the base
     * class.
     */
    override fun getAnimationName(angleDeg: Float, forward: Boolean): String {
        return if (actor.walkName == "walk") {
            val fullTurn = 360f
            val angle = (fullTurn + angleDeg * if (forward) 1 else -1) % fullTurn
            "mushrooms/walk/" + AngleConverter.toDirectionName(AngleConverter.snap(angle)).first
        } else {
            super.getAnimationName(angleDeg, forward)
        }
    }

    override fun getSpeed() = 2f

    /**
     * Removes what onStart installed, so the actor's animation set and home animation names are
     * null again.
     */
    override fun doFinish() {
        p("GrandpaMushrooms.doFinish()")
        grandpa.setAnimSet(null)
        grandpa.setHomeAnimNames(null)
    }

    /**
     * With flag 1 he starts already outdoors, at x 0 and 200 short of topBound in z, with
     * direction 1. Otherwise the queue idles, clears the animation, leaves home and delays.
     */
    override fun onStart() {
        p("GrandpaMushrooms.doStart()")
        grandpa.setAnimSet(AnimSet().apply {
            setFolder("mushrooms")
            config = AnimSetConfig().apply {
                setSpeed(0.7f)
                setMaxFrames(7)
                setMinFrames(5)
            }
            setRotationAnim("mushrooms/rotation/180")
            addItem(AnimSet.AnimSetItem().apply {
                setLoop(false)
                setFlipped(true)
            })
        })
        grandpa.setHomeAnimNames(HomeAnimNames("mushrooms/home_out", "mushrooms/home_in"))
        grandpa.walkName = "walk"
        grandpa.direction = 2
        if (hasFlag(1)) {
            setDirection(1)
            navigation.setWorldPositionXZ(Vector2(0f, topBound - 200.0f))
            return
        }
        add(IdleAction())
        add(ActorUtil.ClearAnimation())
        add(HomeExitCommand())
        add(ActorUtil.Delay())
    }

    /**
     * With 20% odds he first pauses: 80% of those are a 1 to 3 second delay, the rest clear the
     * queue and play look_for. Then 80% of those pauses end the turn, so the rest runs with odds
     * 0.8 + 0.2 * 0.2 = 0.84.
     */
    private fun doPluckMushroom() {
        if (Random.nextFloat() < 0.2f) {
            if (Random.nextFloat() < 0.8f) {
                addDelay((RandomUtil.randomFloat(1.0f, 3.0f) * 1000L).toLong())
            } else {
                scriptControllerInstance.clear()
                addPlayAnimation("mushrooms/look_for")
            }
            if (Random.nextFloat() < 0.8f) {
                return
            }
        }
        // 70% of turns pick a mushroom; the others play a kick or "it_seemed" at equal weight.
        val plucked = Random.nextFloat() < 0.7f
        var mushroom: String? = null
        val anim: String
        if (plucked) {
            // 5% of picks are the default mushroom; otherwise one of the names that follow it in
            // ALL_MUSHROOMS is drawn uniformly.
            val name = if (Random.nextFloat() < 0.05f) {
                DEFAULT_MUSHROOM
            } else {
                MUSHROOM_CHOICES[Random.nextInt(MUSHROOM_CHOICES.size)]
            }
            mushroom = name
            // Special mushrooms choose between pluck and throw_away by weight. The default
            // mushroom plays pluck_fun 80% of the time. Any other mushroom plays pluck_surprise
            // with 40% odds, else plain pluck.
            anim = if (SPECIAL_MUSHROOMS.contains(name)) {
                RandomSelector(arrayOf(
                    0.4f to "mushrooms/pluck",
                    0.1f to "mushrooms/throw_away"
                )).select()
            } else if (mushroom == DEFAULT_MUSHROOM && Random.nextFloat() < 0.8f) {
                "mushrooms/pluck_fun"
            } else if (Random.nextFloat() < 0.4f) {
                "mushrooms/pluck_surprise"
            } else {
                "mushrooms/pluck"
            }
        } else {
            anim = RandomSelector(arrayOf(
                0.5f to randomKickAnimation(),
                0.5f to "mushrooms/it_seemed"
            )).select()
        }
        // Drops any pending pause or look_for queued above before the chosen animation is queued.
        scriptControllerInstance.clear()
        if (plucked) {
            // plucked is only true after a name was stored above.
            checkNotNull(mushroom)
            // The mushroom is shown in the hand only while the pluck animation plays
            addCallbackLater { grandpa.spine.setAttachment("mushroom", mushroom) }
            addPlayAnimation(anim)
            // Resetting the attachment to an empty name after the animation keeps the next
            // animation from showing this mushroom.
            addCallbackLater { grandpa.spine.setAttachment("mushroom", "") }
            return
        }
        addPlayAnimation(anim)
    }

    /**
     * Walks the shortened step up to the side line and waits 500 ms. A callback then places him
     * off-screen to come back in.
     */
    private inner class ViewportImpact(private val side: Int, fraction: Float, delta: Vector2) : Impact(fraction, delta) {

        override fun applyImpact() {
            addStep(grandpa.worldPositionXZ - delta)
            addDelay(500L)
            addCallbackLater { spawnOffViewport(it) }
        }

        override fun toString(): String {
            return "View, " + super.toString() + ", side=" + DirectionMath.toName(side)
        }

        private fun spawnOffViewport(script: ActorScript) {
            p("Off Viewport spawn, impact.side=${DirectionMath.toName(side)},  pos=${grandpa.worldPositionXZ}")
            // He goes home only when walking in direction 1 after maxThinkTime; he is placed at
            // topBound and the clamped spawn x first.
            if (grandpa.direction == 1 && elapsedSeconds * 1000 > maxThinkTime) {
                grandpa.worldZ = topBound
                grandpa.worldX = spawnX
                handleTooFar()
                addWayHome()
                return
            }
            // He re-enters from the side he left, facing inward, and then walks 200 units into
            // view.
            grandpa.direction = DirectionMath.opposite(side)
            grandpa.worldX = spawnX
            p("new offViewportWorldX=${grandpa.worldX}, direction=${grandpa.direction}, viewportSideWorldX.left=${grandpa.getViewportSideWorldX(1)}")
            handleTooFar()
            // Standing angle 0 for direction 2 and 180 otherwise, so the MoveTo below does not
            // start with a turn.
            grandpa.setStand(if (grandpa.direction == 2) 0 else 180)
            add(MoveTo(Vector2(grandpa.worldX + DirectionMath.sign(grandpa.direction) * 200.0f, grandpa.worldZ)))
        }

        /**
         * Keeps the spawn at least 300 from the centre on that side. With sign +1, an off-viewport
         * x of 250 gives 250 - 300 < 0, so 300 is used.
         */
        private val spawnX: Float
            get() {
                val minX = DirectionMath.sign(side) * 300.0f
                val viewportX = grandpa.getOffViewportWorldX(side)
                return if (DirectionMath.sign(side) * (viewportX - minX) < 0.0f) minX else viewportX
            }
    }

    /**
     * fraction is where along the probe a line was crossed, and delta is the shortened step.
     * isHard tells think() to call apply() rather than walk.
     */
    private abstract class Impact(private val fraction: Float, val delta: Vector2) {
        var isHard = false

        abstract fun applyImpact()

        /**
         * A crossing at or before the start gives no impact here, even for the hard BorderImpact
         * findImpact builds in that case.
         */
        fun hasImpact(): Boolean {
            return fraction > 0.0f
        }

        fun apply() {
            applyImpact()
        }

        override fun toString(): String {
            return "delta=$delta"
        }
    }

    /**
     * Looks for a new 50-unit step that itself hits nothing, rotates him to it and queues it.
     */
    private inner class BorderImpact(fraction: Float, delta: Vector2) : Impact(fraction, delta) {

        override fun applyImpact() {
            val escapeAngles = arrayOf(
                4.0f to -45,
                4.0f to 45,
                3.0f to -90,
                3.0f to 90,
                2.0f to -135,
                2.0f to 135,
                1.0f to 180
            )
            // The current heading is the base for every relative turn below.
            var currentAngle = human.getCurrentDirectedAngle()
            val hasTrack1 = human.tracks[1] != null
            p("searching for way out...")
            val angles = ArrayList<Pair<Float, Int>>()
            for (escape in escapeAngles) {
                // Adding 360 keeps the sum non-negative before the modulo: 0 - 135 + 360 = 225.
                val angle = (currentAngle + escape.second + 360) % 360
                // Vertical headings are only tried when track 1 is present.
                if (AngleConverter.isVertical(angle) && !hasTrack1) {
                    p("vertical angle skipped, angle=$angle")
                } else {
                    val escapeDelta = human.angle8MoveToDelta2(angle, 50f)
                    // Any impact, soft or hard, rules the heading out.
                    val impact = findImpact(escapeDelta)
                    if (impact != null) {
                        p("relAngle=${escape.second}, impact=$impact, reactionDelta=$escapeDelta")
                    }
                    if (impact == null) {
                        angles.add(escape.first to angle)
                    }
                }
            }

            // If no heading is free, the position and angle are logged before throwing.
            if (angles.isEmpty()) {
                Log.put("pos", grandpa.worldPositionXZ.toString())
                Log.put("currentAngle", currentAngle)
                throw IllegalStateException("Border hard impact. No way out found.")
            }
            var bestAngle = angles.random()
            // Without track 1, a cardinal pick in another sector than the current heading is
            // swapped for the first horizontal candidate (angle a multiple of 180) when that
            // candidate shares the pick's sector.
            if (!hasTrack1 && AngleConverter.isCardinal(bestAngle.second) && AngleConverter.sector(currentAngle) != AngleConverter.sector(bestAngle.second)) {
                val horizontal = angles.firstOrNull { it.second % 180 == 0 }
                if (horizontal != null) {
                    if (AngleConverter.sector(horizontal.second) == AngleConverter.sector(bestAngle.second)) {
                        bestAngle = horizontal
                    } else {
                        throw IllegalStateException("Check failed.")
                    }
                }
            }
            currentAngle = bestAngle.second
            val stepDelta = human.angle8MoveToDelta2(currentAngle, 50f)
            p("after hard impact, delta=$stepDelta, bestAngle=$currentAngle")
            addScript(RotateHumanCommand(currentAngle))
            addStep(grandpa.worldPositionXZ - stepDelta)
        }

        override fun toString(): String {
            return "Border, " + super.toString()
        }
    }

    /**
     * Queues a MoveTo to the origin, an idle and the home entry, then closes planning, so this is
     * the last planned sequence.
     */
    private fun addWayHome() {
        MoveTo(2, Vector2(0.0f, 0.0f)).let { add(it) }
        add(IdleAction())
        add(HomeEnterCommand())
        endPlanning()
    }

    /**
     * The step is queued as immediate; rotation is not part of it and comes from a
     * RotateHumanCommand queued before.
     */
    private fun addStep(dst: Vector2) {
        p("addStepGo(), dst=$dst")
        MoveTo(dst).apply {
            setImmediate(true)
        }.let { add(it) }
    }

    // Checks the step against the viewport rectangle and the top and bottom borders
    private fun findImpact(delta: Vector2): Impact? {
        // Holds the fraction of the closest crossing found so far.
        var minFraction = 0.0f
        val worldPositionXZ = grandpa.worldPositionXZ
        val probe = Segment2(worldPositionXZ, worldPositionXZ - delta).copy()
        // The probe is extended by 50, and each hit segment is extended by -50 below, so the
        // returned delta ends short of the crossing.
        probe.extend(50.0f)
        val rightEdge = viewportRightEdge
        // Starts as the top border; after a hit the variable is reused for the probe cut at the
        // crossing.
        var hitSegment = Segment2(Vector2(0.0f, topBound), Vector2(100.0f, topBound))
        val borders = arrayOf(rightEdge, hitSegment, Segment2(Vector2(100.0f, bottomBound), Vector2(0.0f, bottomBound)))
        var bestDelta: Vector2? = null
        for (viewportBorder in borders) {
            if (Intersector.crosses(viewportBorder, probe.direction)) {
                val fraction = probe.intersectionWith(viewportBorder)
                if (fraction != null && fraction <= 1.0f) {
                    // A crossing at or behind the start means he is already on the line, so a hard
                    // impact is returned at once.
                    if (fraction <= 0.0f) {
                        return BorderImpact(fraction, delta * fraction).also {
                            it.isHard = true
                        }
                    }
                    hitSegment = probe.copy()
                    hitSegment.scale(fraction)
                    hitSegment.extend(-50.0f)
                    // Of several hits, the one with the shorter remaining delta is kept.
                    if (bestDelta != null) {
                        val hitDelta = hitSegment.reverseDirection()
                        val best = bestDelta
                        if (!(sqrt(hitDelta.data[0] * hitDelta.data[0] + hitDelta.data[1] * hitDelta.data[1]) < sqrt(best.data[0] * best.data[0] + best.data[1] * best.data[1]))) {
                            continue
                        }
                    }
                    bestDelta = hitSegment.reverseDirection()
                    minFraction = fraction
                }
            }
        }
        return bestDelta?.let { hit ->
            BorderImpact(minFraction, hit).also {
                // Hard when less than 50 units of step remain.
                it.isHard = sqrt(hit.data[0] * hit.data[0] + hit.data[1] * hit.data[1]) < 50.0f
            }
        }

    }

    /**
     * With both impacts present, a border impact with a non-positive fraction wins. Otherwise a
     * side impact with a non-positive fraction wins. Otherwise the shorter delta wins, and a tie
     * goes to the border.
     */
    private fun findNearestImpact(delta: Vector2): Impact? {
        val sideImpact = findSideImpact(delta)
        val borderImpact = findImpact(delta)
        if (sideImpact == null && borderImpact == null) {
            return null
        }
        if (sideImpact == null) {
            return borderImpact
        }
        if (borderImpact != null) {
            if (borderImpact.hasImpact()) {
                if (!sideImpact.hasImpact()) {
                    return sideImpact
                }
                val sideDelta = sideImpact.delta
                val sideLength = sqrt(sideDelta.data[0] * sideDelta.data[0] + sideDelta.data[1] * sideDelta.data[1])
                val borderDelta = borderImpact.delta
                if (sideLength < sqrt(borderDelta.data[0] * borderDelta.data[0] + borderDelta.data[1] * borderDelta.data[1])) {
                    return sideImpact
                }
            }
            return borderImpact
        } else {
            return sideImpact
        }
    }

    /**
     * Allowed area is x up to 500 and z up to the backyard's depth. Outside it the game pauses in
     * debug mode, or the error is thrown or reported and the actor is reset to x 0 at the bench's
     * depth.
     */
    private fun handleTooFar(position: Vector2? = null) {
        val pos = position ?: grandpa.worldPositionXZ
        if (!(pos.data[0] > 500.0f) && !(pos.data[1] > levelMap.getLevel(WalkLevel.LevelId.BACKYARD).worldZ)) {
            return
        }
        if (DebugFlags.pauseOnError) {
            landscape.setPlay(false)
            return
        }
        Log.put("x", pos.data[0])
        Log.put("z", pos.data[1])
        val e = IllegalStateException("Grandpa gone way too far")
        if (DebugFlags.throwOnError) {
            throw e
        }
        // Outside debug throwing, he is moved back to x 0 at the bench depth and the error is only
        // logged.
        grandpa.worldX = 0.0f
        grandpa.worldZ = levelMap.getLevel(WalkLevel.LevelId.BENCH).worldZ
        Log.error(e)
    }

    private fun findSideImpact(delta: Vector2): Impact? {
        // The step leads to pos minus delta, so a positive x component heads for side 1, the left
        // line, and otherwise for side 2.
        val side = if (delta.data[0] > 0.0f) 1 else 2
        // The line is moved 300 inward from the off-viewport edge, so side impacts begin before he
        // reaches the screen edge.
        val viewLine = getSideViewportLine(side, 300.0f)
        val movementSegment = Segment2(grandpa.worldPositionXZ, grandpa.worldPositionXZ - delta)
        val direction = movementSegment.direction
        if (!Intersector.crosses(viewLine, direction)) {
            return null
        }
        val intersection = movementSegment.intersectionWith(viewLine)
        val offViewportDelta: Vector2
        // A crossing within (0, 1] gives a soft impact. At or before the start he is already past
        // the line, so a hard one is built from a 100-unit step in his facing direction, cut at
        // the unpadded line.
        if (intersection != null && intersection <= 1.0f) {
            return if (intersection > 0.0f && intersection <= 1.0f) {
                ViewportImpact(side, intersection, delta * intersection)
            } else  {
                val xSign = DirectionMath.sign(grandpa.direction)
                offViewportDelta = Vector2(xSign * 100.0f, 0.0f)
                Segment2(grandpa.worldPositionXZ, grandpa.worldPositionXZ - offViewportDelta).intersectionWith(getSideViewportLine(side, 0.0f))?.let {
                    ViewportImpact(side, it, offViewportDelta * it).also { impact ->
                        impact.isHard = true
                    }
                } ?: throw IllegalStateException("Required value was null.")

            }
        }
        return null
    }

    private val bottomBound: Float
        get() = levelMap.getLevel(WalkLevel.LevelId.ABOVE_ROAD).worldZ

    /**
     * 250 - 50 = 200, the x of the lower end of viewportRightEdge.
     */
    private val innerDepth: Float
        get() = viewDepth - 50.0f

    private val topBound: Float
        get() = levelMap.getLevel(WalkLevel.LevelId.BACKYARD).worldZ

    /**
     * 360 - 50 = 310, the x of the upper end of viewportRightEdge.
     */
    private val innerWidth: Float
        get() = viewWidth - 50.0f

    /**
     * Heading direction 2 at positive x, he casts a 100-unit ray toward viewportRightEdge; the
     * fraction times 100 is the distance. That distance is mapped from 0..250 onto 1..0.01, so the
     * nearer he is the likelier he turns back.
     */
    private fun chooseNextAngle(): Int {
        var currentAngle = human.getCurrentDirectedAngle()
        val direction = grandpa.direction
        var turnBack = false
        if (direction == 2 && human.worldX > 0.0f) {
            val distance = Segment2(Vector2(human.worldX, human.worldZ), Vector2(human.worldX + 100.0f, human.worldZ)).intersectionWith(viewportRightEdge)
            if (distance != null) {
                val turnChance = GeomUtil.mapRange(distance * 100.0f, 0.0f, 250.0f, 1.0f, 0.01f)
                turnBack = Random.nextFloat() < turnChance
            }
        }
        // Rolled even when he turns back, where it is not used.
        val keepHeading = Random.nextFloat() < 0.5f
        if (turnBack) {
            currentAngle += 180
            return currentAngle % 360
        }
        // A kept cardinal heading stays as it is, while a diagonal one turns 45 degrees either
        // way.
        if (keepHeading) {
            when {
                AngleConverter.isCardinal(currentAngle) -> {
                    return currentAngle
                }
                AngleConverter.isDiagonal(currentAngle) -> {
                    currentAngle += if (Random.nextBoolean()) 45 else -45
                }
                else -> throw IllegalStateException("Check failed.")
            }
        } else {
            // Otherwise the current angle is only normalized and returned.
            currentAngle = AngleConverter.normalize(currentAngle)
        }
        return currentAngle
    }

    /**
     * Builds a line from depth zoom to zoom + 500 at x sign * 300, projected to keep the same
     * screen x at the far depth. The padded off-viewport x is used instead unless it lies inside
     * ±300. For side 2 the line is reversed.
     */
    private fun getSideViewportLine(side: Int, innerPadding: Float): Segment2 {
        val projector = landscape.projector
        val nearDepth = projector.zoom
        val farDepth = 500.0f + nearDepth
        var x1 = DirectionMath.sign(side) * 300.0f
        var x2 = projector.toWorldX(projector.toScreenX(x1, nearDepth), farDepth)
        val offViewportWorldX = actor.getOffViewportWorldX(side, nearDepth) - (DirectionMath.sign(side) * innerPadding)
        val offViewportWorldX2 = actor.getOffViewportWorldX(side, farDepth) - (DirectionMath.sign(side) * innerPadding)
        if (!(DirectionMath.sign(side) * (offViewportWorldX - x1) < 0.0f)) {
            x1 = offViewportWorldX
            x2 = offViewportWorldX2
        }
        val line = Segment2(Vector2(x1, nearDepth), Vector2(x2, farDepth))
        return line.apply { if (side == 2) reverse() }
    }

    private fun randomKickAnimation() = RandomUtil.pick(arrayOf("mushrooms/kick_muhomor", "mushrooms/kick_poganka"))

    companion object {
        // MUSHROOM_CHOICES is every generated name except the first, so the 5% default draw in
        // doPluckMushroom is the only way to get mushroom_0.
        private val ALL_MUSHROOMS = IndexedNames.generate("mushroom_", 16, 0)
        private val MUSHROOM_CHOICES = ALL_MUSHROOMS.copyOfRange(1, ALL_MUSHROOMS.size)
        private val DEFAULT_MUSHROOM = "mushroom_0"
        private val SPECIAL_MUSHROOMS = arrayOf("mushroom_1", "mushroom_2", "mushroom_4", "mushroom_6", "mushroom_7", "mushroom_8", "mushroom_12", "mushroom_13", "mushroom_14")
    }

}
