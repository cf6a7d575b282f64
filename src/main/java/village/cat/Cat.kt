package village.cat

import animation.transition.Transition
import app.animal.Animal
import app.animal.AnimalPose
import landscape.LandscapeView

/**
 * The village cat: an animal that changes its pose (stand, sit, lie, lie on its back) step by step.
 */
class Cat(view: LandscapeView) : Animal(view) {
    /**
     * When the cat last went for the fish or the tree (ms, clock time); it waits a while before the
     * next time.
     */
    var lastTreeTime = 0L

    /**
     * When the cat last sat by grandma on the bench (ms, clock time).
     */
    var lastGrandmaBenchTime = 0L

    /**
     * When the cat last drank from the milk bowl (ms, clock time).
     */
    var lastMilkBowlTime = 0L

    init {
        name = "cat"
        assetName = "cat"
        atlasName = "cat"
        skeletonFiles = arrayOf("cat.skel")
    }

    override fun buildPose(pose: AnimalPose): Transition = ChangePoseBehavior(pose)
}
