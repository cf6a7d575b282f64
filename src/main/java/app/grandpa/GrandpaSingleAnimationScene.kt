/*
 * Plays a single named grandpa animation as an idle task and then stops the actor. For the sleigh
 * idle clip it also makes the head face randomly forward and gives head animations a random speed.
 */
package app.grandpa

import app.scene.SceneNames
import animation.transition.IdleTask
import util.RandomUtil
import village.action.VillageHumanActor

class GrandpaSingleAnimationScene(private val animation: String) : GrandpaActivity("grandpa_single_animation") {
    private val sleighAnimations = arrayOf("sleigh/idle")

    override fun getSpeedFor(track: Int, headAnim: String): Float {
        // Only the sleigh clip changes speeds, giving matching head animations a random value from
        // 7 to 14 and every other track 1; any other animation uses the base class rule.
        return if (animation == sleighAnimations[0]) {
            if (headAnim == SceneNames.INSTANCE.trackIds[1] || headAnim == "head")
                RandomUtil.randomFloat(7f, 14f)
            else 1f
        } else super.getSpeedFor(track, headAnim)
    }

    override fun onStart() {
        add(IdleTask(animation, false, true))
        if (animation == sleighAnimations[0]) {
            human.setHeadVariation(VillageHumanActor.HeadMode.RANDOM_FORWARD)
        }
        stopActor()
    }

    override fun onDispose() {
        actor.release()
    }

    companion object
}
