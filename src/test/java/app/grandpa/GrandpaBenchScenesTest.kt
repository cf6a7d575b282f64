package app.grandpa

import app.script.VillageRun
import geom.Vector2
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.RsMotionEvent
import spine.actor.SpineActor
import util.DebugFlags

/**
 * Grandpa's scenes on the bench and at the door, each started as the program starts it: by its
 * village action, or by grandpa's own calls on the running village.
 */
@RunWith(RobolectricTestRunner::class)
class GrandpaBenchScenesTest {
    @Test
    fun theBenchActionSeatsGrandpaForHisIdlesAndNapsThenHeGoesBackIn() {
        val run = VillageRun("bench")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_bench ends", 300))
        val seated = assertBenchSession(run, null, "bench/bench_sleep_finish")
        // The dog may come to the bench to be petted (PettingBehavior) while he sits.
        val idles = listOf("bench/idle_1", "bench/idle_2", "bench/idle_3", "bench/bench_idle_apple", "bench/bench_sleep_start", "bench/bench_sleep", "bench/bench_sleep_finish", "bench/pet_dog")
        assertTrue(seated.toString(), seated.isNotEmpty() && seated.all { it in idles })
        // A nap goes from falling asleep through the sleep loops (unless he is woken first) to waking,
        // or to petting the dog that came to the bench.
        val clips = run.clips
        clips.forEachIndexed { i, clip ->
            if (clip == "bench/bench_sleep_start") {
                val next = clips.drop(i + 1).let { it.take(it.indexOfFirst { c -> c == "bench/bench_sleep_finish" || c == "bench/pet_dog" } + 1) }
                assertTrue(clips.toString(), next.isNotEmpty() && (next == listOf("bench/bench_sleep", next.last()) || next == listOf(next.last())))
            }
        }
    }

    @Test
    fun theGuitarActionPlaysTheGuitarOnTheBenchThenGrandpaGoesBackIn() {
        val run = VillageRun("guitar")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_bench starts", 60))
        run.runUntil("grandpa_bench ends", 5)
        // While he plays, the village hears the music and knows the bench is taken.
        assertTrue(run.arena.eventBus.hasFlag("music_play") && run.arena.eventBus.hasFlag("grandpa_bench"))
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_bench ends", 300))
        val seated = assertBenchSession(run, "guitar/guitar_start", "guitar/guitar_finish")
        assertTrue(seated.toString(), seated.isNotEmpty() && seated.all { it == "guitar/guitar" || it == "guitar/guitar2" })
        assertFalse(run.arena.eventBus.hasFlag("music_play") || run.arena.eventBus.hasFlag("grandpa_bench"))
    }

    @Test
    fun theBalalaykaActionPlaysTheBalalaikaOnTheBenchThenGrandpaGoesBackIn() {
        val run = VillageRun("balalayka")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_bench ends", 120))
        val seated = assertBenchSession(run, "balalayika/balalayka_start", "balalayika/balalayka_finish")
        assertEquals(listOf("balalayika/balalayka"), seated)
    }

    @Test
    fun theBookActionReadsOnTheBenchLeafingThroughAfterEachPageThenGrandpaGoesBackIn() {
        val run = VillageRun("book")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_bench ends", 300))
        val seated = assertBenchSession(run, "reading/book_start", "reading/book_finish")
        val reading = listOf("reading/book_idle", "reading/leaf_through", "reading/reaction_fear", "reading/reaction_surprise")
        assertTrue(seated.toString(), seated.isNotEmpty() && seated.all { it in reading })
        seated.forEachIndexed { i, clip ->
            if (clip == "reading/book_idle") assertEquals(seated.toString(), "reading/leaf_through", seated.getOrNull(i + 1))
        }
    }

    @Test
    fun theCupActionTakesGrandpasCoffeeToTheBenchThenHeWalksBackIn() {
        val run = VillageRun("cup")
        while (!run.clips.contains("coffee/stand")) assertFalse(run.runUntil("grandpa_coffee ends", 1))
        // Cross, he stays in afterwards: the wander starts nothing new.
        run.arena.grandpa.moodModel.setValue(0f)
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_coffee ends", 30))
        val clips = run.clips
        val stand = clips.indexOf("coffee/stand")
        assertEquals(clips.toString(), listOf("coffee/home_out", "coffee/walk_to_bench", "coffee/sit"), clips.subList(0, 3))
        assertTrue(clips.toString(), stand > 3 && clips.subList(3, stand).all { it in listOf("coffee/idle", "coffee/idle2", "coffee/idle_sniff") })
        assertEquals(clips.toString(), listOf("coffee/walk_to_home", "coffee/home_in"), clips.subList(stand + 1, stand + 3))
        assertTrue(run.placeOf("coffee/sit").distance(seat(run)) < 5f)
        assertTrue(run.distanceOf("coffee/home_in", 2) < 5f)
        // Back in, he goes out the usual way again.
        assertTrue(run.arena.grandpa.isHidden)
        assertEquals(null, run.arena.grandpa.getHomeAnimNames())
    }

    @Test
    fun theTestGrandpaActionLeavesGrandpaWaitingAtTheFirstNodeWithTheFirewoodLoaded() {
        val run = VillageRun("#test_grandpa")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_testbed ends", 30))
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // Nothing takes him over: he stands where the scene put him.
        val grandpa = run.arena.grandpa
        assertEquals(null, grandpa.script)
        assertTrue(grandpa.isVisible)
        assertTrue(Vector2(grandpa.worldX, grandpa.worldZ).distance(run.arena.nav.getNode(1).position) < 1f)
        assertTrue(run.arena.container.children.any { it.name == "firewood" && !it.isVisible })
    }

    @Test
    fun theGrandpaActionWalksHisRouteWithMiniScenesAtItsEndThenHeGoesBackIn() {
        val run = VillageRun("grandpa")
        // The scene shares its id with the wander that runs it: its end is the only "ends" of that id.
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_wander ends", 300))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val mini = clips.withIndex().filter { it.value.startsWith("mini_scene/") }
        assertTrue(clips.toString(), mini.isNotEmpty())
        // Both routes end at node 5 or 18: every mini scene is played there.
        val ends = listOf(5, 18).map { run.arena.nav.getNode(it).position }
        assertTrue(mini.all { m -> ends.any { run.places[m.index].distance(it) < 120f } })
        val homeIn = clips.indexOfLast { it.startsWith("home_in/") }
        assertTrue(clips.toString(), homeIn > mini.last().index)
        assertTrue(run.places[homeIn].distance(run.arena.nav.getNode(2).position) < 20f)
    }

    @Test
    fun grandpaCalledOutByTheDoorShakesHisFistInFrontOfItThenIsBackInside() {
        val run = VillageRun()
        run.runUntil("grandpa_wander starts", 10)
        val grandpa = run.arena.grandpa
        // A tap on the door while he is in: his mood is good, so he shakes his fist.
        grandpa.exit()
        assertTrue(run.runUntil("grandpa_single_action ends", 30))
        assertEquals(listOf("mini_scene/shake_ones_fist"), run.clips)
        val door = run.arena.nav.getNode(2).position
        assertTrue(run.placeOf("mini_scene/shake_ones_fist").distance(door.plus(Vector2(-100f, 2f))) < 1f)
        assertTrue(grandpa.isHidden)
        assertTrue(Vector2(grandpa.worldX, grandpa.worldZ).distance(door) < 1f)
        assertEquals(0.05f, grandpa.moodModel.value(), 0.001f)
    }

    @Test
    fun grandpaCalledOutAtNightPeepsOutWithACandleThenIsBackInside() {
        val run = VillageRun()
        run.runUntil("grandpa_wander starts", 10)
        run.controller.get().landscapeContext.state.dayPhase.setValue(0.9)
        val grandpa = run.arena.grandpa
        grandpa.startMoodScript()
        assertTrue(run.runUntil("grandpa_single_action ends", 30))
        assertEquals(listOf("mini_scene/peep_out_candle"), run.clips)
        val door = run.arena.nav.getNode(2).position
        assertTrue(run.placeOf("mini_scene/peep_out_candle").distance(door.plus(Vector2(-100f, 2f))) < 1f)
        assertTrue(grandpa.isHidden)
        // Woken at night, he is a little crosser than he was.
        assertEquals(0.9f, grandpa.moodModel.value(), 0.01f)
    }

    @Test
    fun grandpaFeedsTheChickensGrazingByTheGateAndWalksBack() {
        DebugFlags.enabled = true
        try {
            // The debug flag lets the chickens out; they graze at node 25.
            val run = VillageRun()
            run.runUntil("grandpa_wander starts", 10)
            run.arena.chickenFlock.forEachChicken { it.graze(25) }
            val grandpa = run.arena.grandpa
            assertTrue(grandpa.isChickenLoaded())
            (grandpa.script as GrandpaWander).switchTo(grandpa.chooseDominantScript())
            assertTrue(run.runUntil("grandpa_single_action starts", 10))
            // Cross, he stays where the scene leaves him: the wander starts nothing new.
            grandpa.moodModel.setValue(0f)
            assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_single_action ends", 120))
            val clips = run.clips
            assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
            val feed = clips.indexOf("feed_chicken")
            assertTrue(run.distanceOf("feed_chicken", 20) < 20f)
            assertTrue(clips.toString(), clips.subList(feed + 1, clips.size - 1).all { it.startsWith("walk/") })
            assertEquals(clips.toString(), "idle/0", clips.last())
            // Back where he came out, he stands there.
            assertTrue(Vector2(grandpa.worldX, grandpa.worldZ).distance(run.arena.nav.getNode(2).position) < 20f)
            assertTrue(grandpa.isVisible)
            // The chickens ran to the grain and waited there, then graze on about it, never farther
            // off than where they were let out.
            val gate = run.arena.nav.getNode(25).position
            var chicken: SpineActor? = null
            run.arena.chickenFlock.forEachChicken { chicken = it.actor }
            repeat(8) {
                run.arena.chickenFlock.forEachChicken { Vector2(it.actor.worldX, it.actor.worldZ).distance(gate).let { d -> assertTrue(d.toString(), d < 600f) } }
                run.runUntil("never", 5, watched = chicken!!)
            }
            assertTrue(run.clips.toString(), run.clips.contains("peck/default"))
        } finally {
            DebugFlags.enabled = false
        }
    }

    @Test
    fun grandpaFeedsTheChickensGrazingByTheBenchFromTheBenchThenGoesBackIn() {
        DebugFlags.enabled = true
        try {
            val run = VillageRun()
            run.runUntil("grandpa_wander starts", 10)
            run.arena.chickenFlock.forEachChicken { it.graze(34) }
            val grandpa = run.arena.grandpa
            (grandpa.script as GrandpaWander).switchTo(grandpa.chooseDominantScript())
            assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_bench_chicken_feed ends", 200))
            val clips = run.clips
            assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
            val sit = clips.indexOf("bench/bench_sit")
            assertTrue(run.placeOf("bench/bench_sit").distance(seat(run)) < 10f)
            assertEquals(clips.toString(), "bench/bench_idle_feed_chicken", clips[sit + 1])
            val up = clips.lastIndexOf("bench/bench_sit")
            val feeds = listOf("bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
            assertTrue(clips.toString(), up > sit + 1 && clips.subList(sit + 1, up).all { it in feeds })
            val homeIn = clips.indexOfLast { it.startsWith("home_in/") }
            assertTrue(clips.toString(), homeIn > up + 1 && clips.subList(up + 1, homeIn).all { it.startsWith("walk/") })
            assertTrue(run.places[homeIn].distance(run.arena.nav.getNode(2).position) < 20f)
        } finally {
            DebugFlags.enabled = false
        }
    }

    @Test
    fun grandpaPlaysAnAnimationForTheSceneThatHoldsHimThenLetsHimGo() {
        val run = VillageRun()
        run.runUntil("grandpa_wander starts", 10)
        val grandpa = run.arena.grandpa
        var released = false
        // As the cart does: it holds him and plays his clip; his release tells it he is done.
        grandpa.seize { released = true }
        grandpa.playAnimation("joy/joy")
        assertTrue(run.runUntil("grandpa_single_animation ends", 10))
        assertEquals(listOf("joy/joy"), run.clips)
        assertTrue(released)
        assertFalse(grandpa.isSeized)
    }

    @Test
    fun grandpaGoesInThroughTheDoorWhileTheDoorPlaysTheClipOfHisWayIn() {
        val run = VillageRun("balalayka")
        assertTrue(run.runUntil("grandpa_bench starts", 60))
        assertFalse(run.runUntil("grandpa_bench ends", 20))
        val grandpa = run.arena.grandpa
        val door = run.arena.doorController.door
        // Cross, he stays in afterwards: the wander starts nothing new.
        grandpa.moodModel.setValue(0f)
        var pair: Pair<String, String>? = null
        var frames = 0
        while (!(pair != null && grandpa.isHidden) && frames++ < 900) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (pair == null && grandpa.trackAnims[0].startsWith("home_in/")) pair = grandpa.trackAnims[0] to door.spine.state.getCurrent(0).animationName
        }
        val pairs = listOf("home_in/direct" to "open_home_in", "home_in/scene" to "open_home_in_scene", "home_in/scene_pig2" to "open_scene_pig2")
        assertTrue(pair.toString(), pair in pairs)
        assertTrue(grandpa.isHidden)
        assertTrue(Vector2(grandpa.worldX, grandpa.worldZ).distance(run.arena.nav.getNode(2).position) < 20f)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals("idle", door.spine.state.getCurrent(0).animationName)
        // The pig that runs out of the door in one of the scenes is gone again.
        assertFalse(run.arena.pig.isVisible)
    }

    @Test
    fun theBalalaikaSessionLastsHalfAMinuteAndTheOthersThreeMinutes() {
        for ((action, seconds) in listOf("balalayka" to 30..60, "guitar" to 180..240)) {
            val run = VillageRun(action)
            assertTrue(run.runUntil("grandpa_bench starts", 60))
            var length = 0
            while (!run.runUntil("grandpa_bench ends", 1)) length++
            assertTrue("$action: $length s", length in seconds)
            // Gone, so its village logs nothing into the next run's.
            run.controller.pause().stop().destroy()
        }
    }

    @Test
    fun tapsOnGrandpaCycleHisSkinsOnlyInDebugMode() {
        val run = VillageRun()
        run.runUntil("grandpa_wander starts", 10)
        val grandpa = run.arena.grandpa
        val skin = grandpa.spine.skeleton.skin
        grandpa.onTap.dispatch(RsMotionEvent(0f, 0f, true, 1))
        assertEquals(skin, grandpa.spine.skeleton.skin)
        DebugFlags.isDebug = true
        try {
            val skins = List(7) {
                grandpa.onTap.dispatch(RsMotionEvent(0f, 0f, true, 1))
                grandpa.spine.skeleton.skin
            }
            assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "winter", "holiday", "naked_flowers"), skins)
        } finally {
            DebugFlags.isDebug = false
        }
    }

    /**
     * Checks a bench session: out of the house, sat at the seat, the start clip, the session's clips,
     * the finish clip, up again and back in at the door. Returns the session's clips.
     */
    private fun assertBenchSession(run: VillageRun, start: String?, finish: String): List<String> {
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val sit = clips.indexOf("bench/bench_sit")
        assertTrue(clips.toString(), sit > 0)
        assertTrue(run.placeOf("bench/bench_sit").distance(seat(run)) < 10f)
        val from = if (start == null) sit + 1 else sit + 2
        if (start != null) assertEquals(clips.toString(), start, clips[sit + 1])
        // Getting up plays the sit clip back; then he walks to the door and goes in (the wander may
        // have begun his next scene by then).
        val up = clips.lastIndexOf("bench/bench_sit")
        assertEquals(clips.toString(), finish, clips[up - 1])
        val homeIn = clips.indexOfLast { it.startsWith("home_in/") }
        assertTrue(clips.toString(), homeIn > up + 1 && clips.subList(up + 1, homeIn).all { it.startsWith("walk/") })
        assertTrue(run.places[homeIn].distance(run.arena.nav.getNode(2).position) < 20f)
        return clips.subList(from, up - 1)
    }

    private fun seat(run: VillageRun): Vector2 =
        run.arena.nav.getNode(34).position.plus(Vector2(run.arena.benchController.getOffset(run.arena.grandpa), 65f))
}
