package village.butterfly

import fly.FlyBehavior
import util.DirectionMath
import app.script.ScriptSpineActor
import text.IndexedNames
import util.RandomUtil
import village.butterfly.Butterfly.ButterflyType

/**
 * Base script for driving a Butterfly through flight. Each think call asks the subclass to queue
 * new behaviors. FlyLoop plays looping trail and body animations on tracks 1 and 2, and fireflies
 * also get a chain of light animations on track 3. When a trail animation reports event type 3,
 * the loop either finishes or picks a fresh trail. The companion holds the animation name lists
 * that these picks draw from.
 */
abstract class ButterflyBase: ScriptSpineActor("Butterfly") {
    private lateinit var animNameTrail: String
    private var bodyAnim: String? = null

    init {
        scriptQueue.setRepeatable(false)
    }

    /**
     * The script's actor is cast to Butterfly, so this script only works when run on a Butterfly.
     */
    val butterfly: Butterfly
        get() = actor as Butterfly

    /**
     * Queues the next stretch of the flight; the script plans so each time its steps have run.
     */
    protected abstract fun buildBehaviors()

    override fun think() {
        buildBehaviors()
    }

    /**
     * Flight behavior whose stopping is controlled by maxDistance. NaN, the default, means the
     * distance check is skipped.
     */
    inner class FlyLoop(flySpeed: Float): FlyBehavior("fly_loop", flySpeed) {
        private var maxLoops = -1
        private var maxDistance = Float.NaN
        private var trailLoops = 0

        init {
            setAnimationIndex(0)
        }

        fun setMaxDistance(value: Float) {
            maxDistance = value
        }

        override fun start() {
            super.start()
            playTrail()
            if (butterfly.type == ButterflyType.FIREFLY) {
                replayLight()
            }
        }

        /**
         * Picks a random trail and body animation from lists that depend on the type, and loops
         * them. The listener handles event type 3 by counting a pass and checking the stop
         * conditions. If neither condition stops the flight, it calls playTrail again, so every
         * pass can use new animation names.
         */
        private fun playTrail() {
            val trackTrail = 1
            val trackBody = 2
            val list = when(butterfly.type) {
                ButterflyType.MOTH -> trailMothNames
                ButterflyType.FIREFLY -> trailFireflyNames
                else -> trailNames
            }
            animNameTrail = RandomUtil.pick(list)
            bodyAnim = null
            val bodyAnimName = RandomUtil.pick(if (butterfly.type == ButterflyType.FIREFLY) trailYFireflyNames else trailYNames)
            bodyAnim = bodyAnimName
            butterfly.setAnimation(trackBody, bodyAnimName, true)
            butterfly.setAnimation(trackTrail, animNameTrail, true).setListener { _, eventType, _, _ ->
                if (eventType == 3) {
                    val i = ++trailLoops
                    if (maxLoops != -1 && i == maxLoops) {
                        finish()
                        return@setListener
                    }
                    if (!maxDistance.isNaN()) {
                        val landscapeActor = this@ButterflyBase.actor
                        // The distance is measured along the heading. With a start x of 0, a
                        // worldX of 150 and a direction sign of +1, the distance is 150, which is
                        // more than a maxDistance of 100, so the flight finishes.
                        if ((landscapeActor.worldX - getStartX()) * DirectionMath.sign(landscapeActor.direction) > maxDistance) {
                            finish()
                            return@setListener
                        }
                    }
                    playTrail()
                }
            }
        }

        /**
         * Stops every track the loop started: trail on 1, body on 2 if set, and light on 3 for
         * fireflies.
         */
        override fun finish() {
            super.finish()
            butterfly.stopAnimation(1)
            if (bodyAnim != null) {
                bodyAnim = null
                butterfly.stopAnimation(2)
            }
            if (butterfly.type == ButterflyType.FIREFLY) {
                butterfly.stopAnimation(3)
            }
        }
    }

    /**
     * Plays one light animation without looping on track 3, then picks another when event type 3
     * arrives, so the light keeps changing until finish stops track 3.
     */
    private fun replayLight() {
        val lightAnimName = RandomUtil.pick(lightNames)
        butterfly.setAnimation(3, lightAnimName, false)
            .setListener { _, eventType, _, _ ->
                if (eventType == 3) {
                    replayLight()
                }
            }
    }

    companion object {
        private val trailNames = IndexedNames.generate("trail_", 4, 1)
        private val trailMothNames = IndexedNames.generate("trail_moth_", 3, 1)
        private val trailFireflyNames = IndexedNames.generate("trail_firefly_", 3, 1)
        private val trailYNames = IndexedNames.generate("trail_y_", 7, 1)
        private val trailYFireflyNames = IndexedNames.generate("trail_y_firefly_", 3, 1)
        private val lightNames = IndexedNames.generate("light_", 3, 1)
        private val trailScaleNames = IndexedNames.generate("trail_scale_", 2, 1)
    }
}
