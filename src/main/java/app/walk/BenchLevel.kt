/*
 * Sets up the bench walking level. It is a WalkLevel at a given depth that registers three script
 * targets on itself. After attaching to a view it narrows its walk range. Its back transition
 * leads to the backyard and its forward transition leads to the tree.
 */
package app.walk

import landscape.LandscapeView
import level.LevelInfo
import app.script.Target

class BenchLevel(width: Float) : WalkLevel(WalkLevel.LevelId.BENCH, width) {
    companion object {
        val maxWidth: Float = 1000f
    }

    private val backyardTransition = LevelInfo.Transition("walk/transition/bench_to_backyard", true)
    private val treeTransition = LevelInfo.Transition("walk/transition/bench_to_tree", false)

    init {
        setTargets(
            Target(45).also {
                it.setLevelId(levelId)
                it.setSegments(arrayOf(Target.Segment(3, 1)))
            },
            Target(9).also {
                it.setLevelId(levelId)
                it.setXOffset(90f)
                it.setSegments(arrayOf(Target.Segment(4, 1)))
            },
            Target(2).also {
                it.setLevelId(levelId)
                it.setSegments(arrayOf(Target.Segment(3, 2)))
            },
        )
    }

    override fun attach(view: LandscapeView) {
        super.attach(view)
        // Runs after the base attach and moves the range's end to 400, keeping its start.
        // walkRange is lateinit, so this throws if nothing has assigned it by this point.
        walkRange.setEnd(400f)
    }

    override fun getBackTransition(): LevelInfo.Transition? {
        return backyardTransition
    }

    override fun getForwardTransition(): LevelInfo.Transition? {
        return treeTransition
    }
}
