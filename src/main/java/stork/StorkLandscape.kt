/*
 * Stork script for the landscape scene. Its opening steps move the stork right of the nest's start
 * point, fly an open-ended loop toward an off-viewport x and wait. setUpStork then shows the stork
 * facing direction 2 with a worm in its mouth. It places the stork left of the start point, pulls
 * it back by whole loop widths, and flies exactly that many loops to return there. Finally it
 * hands control to a StorkBaby interaction for the nest.
 */
package stork

import geometry.MutableVector2
import transition.WaitTransition
import script.ActorScript

class StorkLandscape(private val host: VillageHost) : StorkActor() {

    override fun setupInitialActions() {
        addCallbackLater { t -> moveToStartPosition(t) }
        var flyLoop = FlyLoopAnimation()
        flyLoop.setOffscreenX(actor.getOffViewportWorldX(2))
        add(flyLoop)
        add(WaitTransition())
    }

    override fun setUpStork() {
        val storkActor = libActor as Stork
        storkActor.show()
        storkActor.setDirection(2)
        storkActor.spine.setAttachment("mouth_slot", "worm")
        libActor.worldPosition = getInitialPositionValue().toVector2()
        libActor.setWorldPositionXY(libActor.getWorldPositionXY().add(getLeftPosition()))
        val offX = actor.getOffViewportWorldX(1)
        val loopWidth = 650f / 4
        // The number of loops is 1 plus how many 162.5-unit steps lie between the stork and the
        // off-viewport x. The stork is moved back that many steps, so FlyLoopAnimation(numLoops)
        // ends at the landing spot.
        var numLoops = 1 + ((libActor.worldX - offX) / loopWidth).toInt()
        // For example, with worldX 500 and offX 100, 400/162.5 truncates to 2, so numLoops is 3.
        // worldX becomes 500 - 487.5 = 12.5.
        libActor.worldX = libActor.worldX -numLoops * loopWidth
        add(FlyLoopAnimation(numLoops))

        addCallbackLater { t -> addBabyStork(storkActor, t) }
    }

    private fun addBabyStork(storkActor: Stork, t: ActorScript) {
        // From here the StorkBaby interaction drives both the stork and the nest scripts.
        interaction = StorkBaby(storkActor, nest)
    }

    private val nest: Nest
        get() {
            return host.nest
        }

    private fun moveToStartPosition(script: ActorScript) {
        libActor.worldPosition = getInitialPositionValue().toVector2()
        libActor.setWorldPositionXY(libActor.getWorldPositionXY().add(getRightPosition()))
    }

    companion object {
        /**
         * The start position is built once from the nest config position, with y lowered by 35 and
         * the third component raised by 1. The same instance is returned on every call.
         */
        private val initialPosition: MutableVector2
        init {
            val pos = Nest.config.getPosition()
            pos.data[1] -= 35f
            pos.data[2] += 1
            initialPosition = pos
        }
        fun getInitialPositionValue() = initialPosition
    }

}
