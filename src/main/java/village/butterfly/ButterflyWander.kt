package village.butterfly

import util.DirectionMath
import common.FloatRange
import kotlin.random.Random
import script.OffscreenExit
import animation.transition.PlayAnimation
import text.IndexedNames
import util.RandomUtil
import village.butterfly.Butterfly.ButterflyType

class ButterflyWander: ButterflyBase() {
    private var flySpeed = speedRange.x

    /**
     * The ground line is the ground's z minus the view's ground offset. isNearGround treats the
     * band from 100 below this line up to the line as near the ground.
     */
    private fun getGroundY(): Float {
        return context.landscapeView.ground.z - context.landscapeView.groundOffset
    }

    private fun isNearGround(): Boolean {
        return (butterfly.worldZ <= getGroundY() && butterfly.worldZ >= getGroundY() - 100)
    }

    /**
     * Plans one stretch of flight. Near the ground, a non-firefly lands on the grass half the
     * time. Otherwise it turns half the time. Landing and turning both cap the flight at 100
     * units. A plain flight has no distance cap and ends by other stop reasons; an "offscreen"
     * stop queues OffscreenExit.
     */
    override fun buildBehaviors() {
        val nearGround = isNearGround()
        val doOnGrass = nearGround && (butterfly.type != ButterflyType.FIREFLY) && (Random.nextFloat() < 0.5f)
        val turn = !doOnGrass && (Random.nextFloat() < 0.5f)
        val maxDistance = if (doOnGrass || turn) 100f else Float.NaN
        val flyLoop = FlyLoop(flySpeed)
        flyLoop.setMaxDistance(maxDistance)
        flyLoop.eventDispatcher.add {
            if (flyLoop.getStopReason() == "offscreen") {
                addScript(OffscreenExit())
            }
        }
        addScript(flyLoop)
        if (turn) {
            addScript(PlayAnimation("turn"))
            // The direction flip is queued through addCallbackLater after the turn animation is
            // added, so the heading is reversed only once the turn is reached.
            addCallbackLater {
                landscapeActor.direction = DirectionMath.opposite(landscapeActor.direction)
            }
        }
        else if (doOnGrass) {
            addScript(PlayAnimation("grass_down"))
            addScript(PlayAnimation(RandomUtil.pick(grassIdleNames)))
            addScript(PlayAnimation("grass_up"))
        }
    }

    /**
     * Resets and re-skins a pooled actor, then places it at a random depth between 300 below the
     * ground line and 100 past the ground's z. Deep placements, more than 100 below the ground
     * line, are also raised by up to 300 in y.
     */
    override fun onEnter() {
        butterfly.name = "butterfly"
        butterfly.reset()
        butterfly.applySkin()
        val zRange = FloatRange(getGroundY() - 300, context.landscapeView.ground.z + 100f)
        butterfly.worldY = -70f
        butterfly.worldZ = zRange.random()

        butterfly.direction = DirectionMath.randomDirection()
        if (butterfly.worldZ < (getGroundY() - 100f)) {
            butterfly.worldY -= Random.nextFloat() * 300
        }
        // speedRange runs from 0.1 to 0.1, so every flight speed is 0.1, and a firefly moves at
        // 0.03.
        flySpeed = speedRange.random()
        if (butterfly.type == ButterflyType.FIREFLY) {
            flySpeed *= fireflySpeedFactor
        }
        // The actor starts just outside the viewport on the side it flies away from, pushed up to
        // 200 units further out.
        butterfly.worldX = actor.getOffViewportWorldX(DirectionMath.opposite(landscapeActor.direction)) -
                DirectionMath.sign(landscapeActor.direction) * 200 * Random.nextFloat()
    }

    /**
     * Returns the actor to ButterflyPart's pool so a later spawn can reuse it.
     */
    override fun onExit() {
        butterfly.releaseToPart()
    }

    companion object {
        private val speedRange = FloatRange(0.1f, 0.1f)
        private const val fireflySpeedFactor = 0.3f
        private val grassIdleNames = IndexedNames.generate("grass_idle", 2, 1)
    }
}
