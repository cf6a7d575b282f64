/*
 * Flight script for a bug over the grass. reset places the bug just off the view on the side
 * opposite its heading, at a random depth and speed. Each planning pass queues one fly-loop step,
 * followed by chance either by a turn that reverses the heading or by landing, idling and taking
 * off again.
 */
package app.bug

import animation.transition.AnimationStep
import animation.transition.Human
import util.DirectionMath
import common.FloatRange
import random.RandomSource
import script.ActorScript
import text.IndexedNames
import util.RandomUtil

class GrassBug : BugBase() {
    private var flySpeed = speedRange.start

    override fun createBehaviors() {
        // Landing is tried only in the 100-unit band just below ground level, at even odds. A turn
        // is tried only when not landing, with chance grassWalkChance, so at most one of them
        // follows the flight. Either one caps the flight at 100 units; otherwise it has no
        // distance limit.
        val grassDown = isNearGround() && RandomSource.nextFloat() < 0.5f
        val turn = !grassDown && RandomSource.nextFloat() < grassWalkChance
        val maxDistance = if (grassDown || turn) 100f else Float.NaN
        val flyLoop = FlyLoopAnimation(flySpeed)
        flyLoop.setMaxDistance(maxDistance)
        flyLoop.eventDispatcher.addListener {
            if (flyLoop.getStopReason() == "offscreen") {
                add(Human())
            }
        }
        add(flyLoop)
        if (turn) {
            add(AnimationStep("turn"))

            addCallbackLater { script -> turnAround(this, script) }
        } else if (grassDown) {
            add(AnimationStep("grass_down"))
            add(AnimationStep(RandomUtil.pick(grassIdleFrames)))
            add(AnimationStep("grass_up"))
        }
    }

    override fun reset() {
        bugActor.name = "bug"
        bugActor.show()

        // Depth runs from 300 below ground level to 100 past the view's bottom. A bug whose Z lies
        // more than 100 below ground level also has its Y lowered by up to 300.
        val zRange = FloatRange(groundLevel-300, context.view.bounds.bottom + 100)

        bugActor.worldY = -70f
        bugActor.worldZ = zRange.random()
        bugActor.direction = DirectionMath.randomDirection()

        if (bugActor.worldZ < groundLevel - 100) {
            bugActor.worldY -= 300 * RandomSource.nextFloat()
        }

        flySpeed = speedRange.random()

        // The bug starts off the viewport on the side it is heading away from, then is pushed up
        // to 450 further back against its heading.
        bugActor.worldX =
            actor.getOffViewportWorldX(DirectionMath.opposite(navigation.direction)) -
                    (DirectionMath.sign(navigation.direction) * 450 * RandomSource.nextFloat())

    }

    override fun releaseBug() {
        bugActor.release()
    }

    private val groundLevel: Float
        get() = context.view.bounds.bottom - context.view.inset

    /**
     * Check is bug is sit near grass.
     */
    private fun isNearGround(): Boolean {
        // Example: a ground level of 900 gives the band 800 to 900, both ends included.
        return bugActor.worldZ <= groundLevel &&
                bugActor.worldZ >= groundLevel - 100
    }

    private fun turnAround(bug: GrassBug, script: ActorScript) {
        bug.navigation.direction = DirectionMath.opposite(bug.navigation.direction)
    }

    companion object {
        private val speedRange = FloatRange(0.13f)
        private val grassIdleFrames = IndexedNames.generate("grass_idle", 2, 1)
        private const val grassWalkChance = 0.3f
    }
}
