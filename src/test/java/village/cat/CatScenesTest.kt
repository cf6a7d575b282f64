package village.cat

import app.script.VillageRun
import app.script.assertInOrder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The cat's scenes, each started by its village action through the cat's own play call.
 */
@RunWith(RobolectricTestRunner::class)
class CatScenesTest {
    @Test
    fun theCatRoofActionPlaysTheCatsQuestOnTheRoofUntilItFallsOffThenItWanders() {
        val run = VillageRun("cat_roof")
        val cat = run.arena.cat
        var seconds = 0
        while (!(run.clips.isNotEmpty() && cat.script is CatWanderBehavior) && seconds++ < 90) {
            run.runUntil("\u0000", 1, cat)
        }
        val clips = run.clips.map { it.removeSuffix("_inter") }
        assertInOrder(clips, { it == "scene/on_roof/start" }, { it == "scene/on_roof/turn_sit" }, { it == "scene/on_roof/down" || it == "scene/on_roof/fall" })
        // A fall down the chimney takes it up on the roof again.
        val black = clips.indexOf("scene/on_roof/chimney_black")
        assertTrue(clips.toString(), black < 0 || clips[black + 1] == "scene/on_roof/start")
        assertTrue(run.scripts("cat").toString(), cat.script is CatWanderBehavior)
        run.controller.pause().stop().destroy()
    }

    @Test
    fun theCatActionStartsTheCatsWanderAgain() {
        val run = VillageRun("cat")
        // The arena's start of the wander is taken over by the action's.
        assertTrue(run.scripts("cat").toString(), run.runUntil("cat: cat cancelled\nScript: cat: cat starts", 10, run.arena.cat))
        assertTrue(run.arena.cat.script is CatWanderBehavior)
        run.controller.pause().stop().destroy()
    }
}
