package village.cat

import app.script.VillageRun
import app.script.assertInOrder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * The cat's scenes, each started by its village action through the cat's own play call.
 */
@RunWith(RobolectricTestRunner::class)
class CatScenesTest {
    @Test
    fun theCatFightActionHasASecondCatFightTheCatThenBothLeaveTheFight() {
        val run = VillageRun("@cat_fight")
        val cat = run.arena.cat
        // The cat must enter the fight's activity within a limit of 10.
        assertTrue(run.runUntil("goingActivity=cat_fight for cat", 10, cat))
        // The second cat is the only other Cat in the container; none or more than one fails.
        val second = run.arena.container.children.filterIsInstance<Cat>().single { it != cat }
        // Until the second cat has run off and is gone, and the cat is back in its wander.
        var seconds = 0
        // This steps at most 90 times; the count stops at 90 before the check fails.
        while (!(second.isDisposed && cat.script is CatWanderBehavior) && seconds++ < 90) {
            // A label that is not expected to appear, so each call only runs its limit of 1.
            run.runUntil("\u0000", 1, cat, second)
        }
        // Checked again, since the loop also ends on its cap.
        assertTrue(run.scripts("cat").toString(), second.isDisposed && cat.script is CatWanderBehavior)
        assertInOrder(run.clips, { it == "scene/cats_fight/start" }, { it == "scene/cats_fight/loop" }, { it.startsWith("scene/cats_fight/win_") })
        // The second cat came, then ran off; the cat stays after its win (its wander goes on from
        // there), else it runs off too.
        assertInOrder(run.partnerClips, { it == "walk/0" }, { it == "run/0" })
        val result = run.clips.indexOfFirst { it.startsWith("scene/cats_fight/win_") }
        // A win_orange must not be followed by a run clip, and any other win must be.
        assertTrue(run.clips.toString(), run.clips[result + 1].startsWith("run/") != (run.clips[result] == "scene/cats_fight/win_orange"))
        // Neither is held in the fight's activity.
        assertTrue(cat.activity == null && !cat.isActivityFinished && second.activity == null)
        run.controller.pause().stop().destroy()
    }

    @Test
    fun theCatRoofActionPlaysTheCatsQuestOnTheRoofUntilItFallsOffThenItWanders() {
        val run = VillageRun("cat_roof")
        val cat = run.arena.cat
        var seconds = 0
        // The cat can be in its wander before the scene plays, so a clip must have played as well.
        while (!(run.clips.isNotEmpty() && cat.script is CatWanderBehavior) && seconds++ < 90) {
            run.runUntil("\u0000", 1, cat)
        }
        // Dropping "_inter" lets the variants match the plain clip names.
        val clips = run.clips.map { it.removeSuffix("_inter") }
        assertInOrder(clips, { it == "scene/on_roof/start" }, { it == "scene/on_roof/turn_sit" }, { it == "scene/on_roof/down" || it == "scene/on_roof/fall" })
        // A fall down the chimney takes it up on the roof again.
        val black = clips.indexOf("scene/on_roof/chimney_black")
        // A negative index means no chimney fall happened, so there is nothing to check.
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

    /**
     * The README's caller's part: the bowl taken out before the village starts, then the cat's milk.
     * It drinks loop after loop until the bowl is empty, then ends.
     */
    @Test
    fun theCatDrinksTheBowlGrandmaPutOutUntilItIsEmpty() {
        val info = villageInfo()
        // Set before the village is built, so the arena finds the bowl out.
        info.setGmtTimestamp("milk_bowl_takeout_timestamp")
        try {
            val run = VillageRun()
            val cat = run.arena.cat
            // The milk script only runs once the cat has loaded.
            cat.loadAsync { cat.runScript(DrinkMilkBehavior()) }
            assertTrue(run.scripts("cat").toString(), run.runUntil("cat: cat ends", 90, cat))
            assertInOrder(run.clips, { it == "scene/drink_milk/start" }, { it.startsWith("scene/drink_milk/loop") }, { it == "scene/drink_milk/end" })
            assertTrue(run.arena.milkBowl.amount <= 0f)
            run.controller.pause().stop().destroy()
        } finally {
            // The info is shared by the collection, so the bowl is cleared even if the test fails.
            info.putJson("milk_bowl_takeout_timestamp", null)
        }
    }

    @Test
    fun withNoBowlOutTheCatsMilkEndsWithoutDrinking() {
        // Cleared first, in case another test left the bowl out.
        villageInfo().putJson("milk_bowl_takeout_timestamp", null)
        val run = VillageRun()
        val cat = run.arena.cat
        cat.loadAsync { cat.runScript(DrinkMilkBehavior()) }
        assertTrue(run.scripts("cat").toString(), run.runUntil("cat: cat ends", 10, cat))
        assertTrue(run.clips.toString(), "scene/drink_milk/end" in run.clips && run.clips.none { it.startsWith("scene/drink_milk/loop") })
        run.controller.pause().stop().destroy()
    }

    /**
     * The village's landscape info, as MainActivity finds it when it starts.
     */
    private fun villageInfo(): LandscapeInfo {
        // The infos are loaded before the lookup; the !! fails if "village2" is not among them.
        NativeLandscapeInfos.load()
        return LandscapeInfoCollection.findByShortId("village2")!!
    }
}
