package app.grandpa

import app.script.VillageRun
import app.script.assertInOrder
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import spine.actor.SpineActor

/**
 * Grandpa's scenes by the pond and in the snow, each started by its village action.
 */
@RunWith(RobolectricTestRunner::class)
class GrandpaWaterAndWinterScenesTest {
    /**
     * The scene's last clip takes grandpa in through the door; at most the first clip of the next
     * scene, begun as it ended, follows it.
     */
    private fun assertEndsIndoors(clips: List<String>, homeIn: (String) -> Boolean) {
        val last = clips.indexOfLast(homeIn)
        // The last home_in clip must be the final clip or the one before it.
        assertTrue(clips.toString(), last >= 0 && clips.size - last <= 2)
    }

    /**
     * The clips of a scene that ends out of doors: those it plays, then at most the first of the
     * next scene, begun as it ended.
     */
    private fun sceneClips(run: VillageRun, ofScene: (String) -> Boolean): List<String> {
        val clips = run.clips.takeWhile(ofScene)
        // `takeWhile` stops at the first clip not of the scene, and at most one clip may follow.
        assertTrue(run.clips.toString(), clips.isNotEmpty() && run.clips.size - clips.size <= 1)
        return clips
    }

    /**
     * Runs until the log has the line, second by second; grandpa's world x in the last second
     * before it (the next scene may move him as this one ends).
     */
    private fun runToEnd(run: VillageRun, line: String, seconds: Int): Float {
        // If the line shows within the first second, NaN is returned.
        var x = Float.NaN
        repeat(seconds) {
            // The check comes before x is read, so x is from the second before the line.
            if (run.runUntil(line, 1)) return x
            x = run.arena.grandpa.worldX
        }
        // The scene never ended in time; the message carries grandpa's script log.
        throw AssertionError(run.scripts("grandpa").toString())
    }

    @Test
    fun theSwimActionTakesGrandpaOutIntoThePondForHisRoundsThenBackIn() {
        val run = VillageRun("swim")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_swimming ends", 500))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        assertInOrder(clips, { it.startsWith("swimming/jump_") }, { it == "swimming/swim" }, { it == "swimming/shake_after_water" }, { it.startsWith("home_in/") })
        // Five to nine rounds of two swims each, all in the water off node 18.
        assertTrue(clips.toString(), clips.count { it == "swimming/swim" } >= 10)
        val pond = run.arena.nav.getNode(18).position
        // Every swim starts within 60 units in y of node 18.
        assertTrue(clips.indices.filter { clips[it] == "swimming/swim" }.all { abs(run.places[it].y - pond.y) < 60f })
        assertTrue(run.distanceOf(clips.first { it.startsWith("swimming/jump_") }, 18) < 150f)
        assertEndsIndoors(clips) { it.startsWith("home_in/") }
    }

    @Test
    fun eachSwimOfTheSwimActionShowsTheSplashTrail() {
        val run = VillageRun("swim")
        // The swims (counted as they begin) during which the trail was shown, to the fourth.
        val trailed = HashSet<Int>()
        var swims = 0
        // The loop stops once the fourth swim has begun or the scene has ended.
        while (swims < 4 && !run.runUntil("grandpa_swimming ends", 1)) {
            swims = run.clips.count { it == "swimming/swim" }
            if (run.arena.grandpa.trackAnims[0] == "swimming/swim" && run.arena.waterSplashActor.isVisible) trailed.add(swims)
        }
        // The first swims out the positive way and hides the trail as it ends; the next show it again.
        assertEquals(setOf(1, 2, 3), trailed - 4)
    }

    @Test
    fun theDuckActionSwimsGrandpaInHisRingAndBringsHimAshoreAndHome() {
        val run = VillageRun("duck")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_duck_swimming ends", 500))
        val clips = run.clips
        assertEquals(clips.toString(), "duck/home_out", clips.first())
        assertInOrder(clips, { it.startsWith("duck/jump_") }, { it == "duck/swimming" }, { it == "duck/get_out_of_water" }, { it == "duck/home_in" })
        assertEndsIndoors(clips) { it == "duck/home_in" }
        assertTrue(run.distanceOf(clips.first { it.startsWith("duck/jump_") }, 18) < 150f)
        // Four to eight cycles out and back across the pond before he comes ashore.
        val swims = clips.indices.filter { clips[it] == "duck/swimming" }.map { run.places[it].x }
        // At least 8 swims, spread over more than 500 units in x.
        assertTrue(swims.toString(), swims.size >= 8 && swims.max() - swims.min() > 500f)
    }

    @Test
    fun theFishActionInSummerWalksGrandpaOutToFishAtThePondUntilHeGoesHome() {
        val run = VillageRun("fish")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_fishing ends", 300))
        val clips = run.clips
        // He appears at the door's node and walks to the pond.
        assertTrue(run.distanceOf(clips.first(), 2) < 20f)
        assertInOrder(clips, { it == "fishing_start" }, { it == "fishing_idle" || it == "fishing_success" || it.startsWith("fishing_fail") || it == "fishing_sleep_start" }, { it == "fishing_finish" }, { it.startsWith("home_in/") })
        assertTrue(run.distanceOf("fishing_start", 18) < 150f)
        assertEndsIndoors(clips) { it.startsWith("home_in/") }
    }

    @Test
    fun theFishActionInWinterCarriesTheBucketOutToTheIceToDrillAndFish() {
        val run = VillageRun("fish", season = "winter")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_winter_fishing ends", 300))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        assertInOrder(clips, { it == "winter_fishing/start" }, { it == "winter_fishing/drill_hole" }, { it == "winter_fishing/start_2" }, { it == "winter_fishing/finish" }, { it.startsWith("home_in/") })
        assertTrue(run.distanceOf("winter_fishing/start", 40) < 150f)
        assertEndsIndoors(clips) { it.startsWith("home_in/") }
    }

    @Test
    fun theSkatingActionSkatesFiguresOnThePondThenGrandpaGoesBackIn() {
        val run = VillageRun("skating", season = "winter")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_ice_skating ends", 300))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val figures = listOf("skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
        assertInOrder(clips, { it == "skates/start" }, { it in figures }, { it == "skates/finish" }, { it.startsWith("home_in/") })
        assertTrue(run.distanceOf("skates/start", 18) < 150f)
        assertEndsIndoors(clips) { it.startsWith("home_in/") }
    }

    @Test
    fun theSkiActionSkisGrandpaAcrossTheVillageAndBack() {
        val run = VillageRun("ski", season = "winter")
        val x = runToEnd(run, "grandpa_ski ends", 1000)
        val clips = sceneClips(run) { it.startsWith("ski/") }
        // Out past the far end of the ski route and back past the other.
        val xs = run.places.take(clips.size).map { it.x }
        val route = listOf(22, 23).map { run.arena.nav.getNode(it).position.x }
        // His x reaches within 50 of the route's low end and within 50 of its high end.
        assertTrue(xs.toString(), xs.min() < route.min() + 50f && xs.max() > route.max() - 50f)
        // Checking abs(x) accepts the route's far side in either sign.
        assertTrue("$x", abs(x) > route.max() - 10f)
    }

    @Test
    fun theSnowmanActionLeavesTheSnowmanThatStandsInWinter() {
        val run = VillageRun("snowman", season = "winter")
        val snowman = run.arena.snowmanSpine
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_snowman ends", 60))
        // A snowman stands at the scene's spot, so the scene skips at once: grandpa builds none.
        val log = run.scripts("grandpa")
        // The end line comes straight after the start line, with no script between them.
        assertEquals(log.toString(), log.indexOf("grandpa_snowman starts") + 1, log.indexOf("grandpa_snowman ends"))
        assertTrue(run.clips.toString(), run.clips.none { it.startsWith("snowman/") })
        // The snowman is the same object as before, and its SpineActor parent is still visible.
        assertTrue(snowman === run.arena.snowmanSpine && checkNotNull(snowman.parent as? SpineActor).isVisible)
    }

    @Test
    fun theSnowmanSceneAtStageTwoBuildsANewSnowmanWhereGrandpaStands() {
        val run = VillageRun(season = "winter")
        val old = run.arena.snowmanSpine
        // As the village's action starts the scene, with stage 2 set: the standing snowman is
        // replaced by a new one.
        run.arena.grandpa.seize {}
        run.arena.grandpa.playScript(GrandpaSnowmanScene().apply { setFlags(2) })
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_snowman ends", 180))
        assertInOrder(run.clips, listOf("snowman/part_1", "snowman/part_2", "snowman/part_3"))
        val snowman = checkNotNull(run.arena.snowmanSpine)
        val built = checkNotNull(snowman.parent as? SpineActor)
        assertTrue(snowman !== old && built.isVisible)
        // Grandpa builds it where his walk ends, at its x (to a few units), a unit apart in z.
        assertEquals(built.worldX, run.placeOf("snowman/part_1").x, 5f)
    }

    @Test
    fun theSleighActionPullsThePigOnTheSledAcrossToTheRouteEnd() {
        val run = VillageRun("sleigh", season = "winter")
        val x = runToEnd(run, "grandpa_pig_sledding ends", 120)
        assertEquals(listOf("sled/walk"), sceneClips(run) { it.startsWith("sled/") })
        // From one edge of the view to the end of the sled's way (a second short of it at most).
        val ends = listOf(22 to 100f, 24 to -100f).map { (node, dx) -> run.arena.nav.getNode(node).position.x + dx }
        assertTrue("$x $ends", ends.any { abs(x - it) < 80f })
        // He finished more than 400 units from where sled/walk began.
        assertTrue(abs(x - run.placeOf("sled/walk").x) > 400f)
    }

    @Test
    fun thePigChaseActionRunsGrandpaAcrossTheVillage() {
        val run = VillageRun("pig_chase")
        val x = runToEnd(run, "grandpa_pig_pursuit ends", 200)
        sceneClips(run) { it.startsWith("run/") }
        // From off the view's edge to the pig run's node on the other side: 22 rightwards, 24
        // leftwards.
        assertTrue("$x", listOf(22, 24).any { abs(x - run.arena.nav.getNode(it).position.x) < 30f })
        // He finished more than 500 units from his first place.
        assertTrue(abs(x - run.places.first().x) > 500f)
    }
}
