package app.grandpa

import app.dog.DogWalkScript
import app.milking.DogRoadScene
import app.script.VillageLandscape
import app.script.VillageRun
import app.walk.WalkLevel
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * How grandpa's wander chooses his next scene once its wait is over.
 */
@RunWith(RobolectricTestRunner::class)
class GrandpaWanderTest {
    @Test
    fun inWinterTheWanderChoosesWinterScenesAndNoneOfTheWarmSeasons() {
        val run = VillageRun(season = "winter")
        // Lines without the marker become empty and are dropped; the rest give the scene's id.
        val chosen = decisions(run, 150).mapNotNull { it.substringAfter("Next script randomised for grandpa id=", "").ifEmpty { null } }
        val winterOnly = setOf("grandpa_ski", "grandpa_snowman", "grandpa_winter_fishing", "grandpa_ice_skating", "grandpa_pig_sledding")
        val notInWinter = setOf("grandpa_fishing", "grandpa_digging", "grandpa_mushrooms", "grandpa_mow", "grandpa_shaman")
        assertTrue(chosen.toString(), chosen.any { it in winterOnly })
        assertTrue(chosen.toString(), chosen.none { it in notInWinter })
    }

    @Test
    fun grandpaTakesTheDogToTheRoadOnlyWhileTheDogIsAboveTheRoad() {
        val run = VillageRun()
        val grandpa = run.arena.grandpa
        val dog = run.arena.dog
        var road = 0
        for (level in listOf(WalkLevel.LevelId.BELOW_ROAD, WalkLevel.LevelId.ABOVE_ROAD)) {
            // The count is reset for each level, so after the loop it holds only the above-road
            // count.
            road = 0
            decisions(run, 600) {
                dog.currentLevelId = level
                if (grandpa.pairScene is DogRoadScene) road++
                grandpa.setInteraction(null)
                // A dog that took a scene roams anew, free for the next decision's reservation.
                if (dog.hasActivity()) {
                    dog.runScript(DogWalkScript().apply { startComingIn() })
                    dog.resetActivity()
                }
            }
            if (level == WalkLevel.LevelId.BELOW_ROAD) assertTrue("$road", road == 0)
        }
        // Above the road, at least one of the decisions took the dog to the road.
        assertTrue(road > 0)
    }

    /**
     * Lets the running wander decide the times given, one decision after another: each time its
     * wait is cut short, it chooses, and what it chose is called off. Returns the log of the
     * decisions; after each, seen is told.
     */
    private fun decisions(run: VillageRun, times: Int, seen: () -> Unit = {}): List<String> {
        val village = run.controller.get().landscape as VillageLandscape
        assertTrue(run.runUntil("grandpa_wander starts", 10))
        val wander = run.arena.grandpa.script as GrandpaWander
        // Grandma out: the wander starts none of the village's scenes of the two, which take grandpa from it.
        run.arena.grandma.isVisible = true
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            repeat(times) {
                // `seen` runs before each decision and once after the last, so `times` + 1 calls
                // in all.
                seen()
                // Clearing the controller calls off the scene chosen last; restarting and skipping
                // the timer forces a new choice.
                wander.scriptControllerInstance.clear()
                wander.restartTimer()
                wander.skipDelay()
                village.renderer.ticker.setDuration(33)
            }
            seen()
        } finally {
            System.setOut(stdout)
        }
        return out.toString().lines()
    }
}
