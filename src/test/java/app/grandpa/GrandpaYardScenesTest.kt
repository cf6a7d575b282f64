/*
 * Starts each yard scene with its village action through VillageRun and checks what happened using
 * the recorded clip names, the places in run.places (indexed like run.clips), the script log and
 * the state of the arena's actors afterwards. Two mowing tests pin the scenes' shared RandomSource
 * to one bit pattern through drawing, and drawFreely restores Random.Default after every test so
 * the pin cannot carry over into other tests. The local helpers test places: atNode checks
 * closeness to a nav node, on checks closeness to a clamped part of the segment between two
 * points, and watchLines samples grandpa once a second through runWatching.
 */
package app.grandpa

import app.grandma.GrandmaBenchScript
import app.script.VillageRun
import app.script.assertInOrder
import geom.Vector2
import kotlin.math.abs
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.RandomSource
import spine.actor.SpineActor

/**
 * Grandpa's work about the yard, each started by its village action.
 */
@RunWith(RobolectricTestRunner::class)
class GrandpaYardScenesTest {
    @Test
    fun theMushroomActionHasGrandpaRoamTheYardTurningAndPluckingThenGoIn() {
        val run = VillageRun("mushroom")
        // The script log is the failure message, so a timeout shows what grandpa ran; the limit is
        // counted in the one-second steps runUntil takes elsewhere in this class.
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_mushrooms ends", 500))
        val clips = run.clips
        // The scene must open on its own door clip, not the shared home_out ones.
        assertEquals(clips.toString(), "mushrooms/home_out", clips.first())
        // He walks, turns about by the set's half turn, and walks on the other way.
        assertTrue(clips.toString(), clips.zipWithNext().contains("mushrooms/rotation/180" to "mushrooms/0"))
        // The x of each walk clip's recorded place; a spread of more than 200 shows he covered
        // ground along x rather than staying near one point.
        val walks = clips.indices.filter { clips[it] == "mushrooms/0" }.map { run.places[it].x }
        assertTrue(walks.toString(), walks.max() - walks.min() > 200f)
        assertTrue(clips.toString(), clips.any { it.startsWith("mushrooms/pluck") || it.startsWith("mushrooms/kick_") || it == "mushrooms/it_seemed" })
        assertTrue(clips.toString(), run.distanceOf("mushrooms/home_in", 2) < 60f)
    }

    @Test
    fun aPauseAfterAMushroomStepIsSpentStandingWhereTheStepEnded() {
        val run = VillageRun("mushroom")
        // Waiting for this log line means the hunt is running and sceneScript can be cast; the
        // cast fails the test if another scene is in place.
        assertTrue(run.runUntil("addStepGo", 60))
        val hunt = run.arena.grandpa.sceneScript as GrandpaMushrooms
        var stepEnd = 0f
        var drift = Float.NaN
        // The callbacks and the 3000 ms delay are queued on the hunt after its step: the first
        // takes x as the step ends, and the second measures drift over the pause and prints the
        // line waited for below.
        hunt.addCallback { stepEnd = run.arena.grandpa.worldX }
        hunt.addDelay(3000L)
        hunt.addCallback { drift = run.arena.grandpa.worldX - stepEnd; println("paused") }
        assertTrue(run.runUntil("paused", 20))
        // He slows to a stand in the pause, not walking on at his step's speed.
        assertTrue(drift.toString(), abs(drift) < 30f)
    }

    @Test
    fun theAxeActionChopsWoodAtTheStumpThenGrandpaGoesBackIn() {
        val run = VillageRun("axe")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_woodcutter ends", 300))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val chops = listOf("woodcutter/choop_wood_start", "woodcutter/choop_wood", "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect")
        assertInOrder(clips, chops)
        assertTrue(run.distanceOf("woodcutter/choop_wood_start", 35) < 150f)
        assertTrue(clips.toString(), clips.indexOfFirst { it.startsWith("home_in/") } > clips.indexOf(chops.last()))
        // This must be true at the scene's own end line, meaning grandpa is out of sight when the
        // woodcutter scene ends.
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_woodcutter ends"])
    }

    @Test
    fun theTreeActionKicksAndShakesTheAppleTreeThenGrandpaGathersTheApples() {
        val run = VillageRun("tree")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_apple_tree ends", 120))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val kick = clips.indexOf("mini_scene/kick_the_apple_tree")
        val shake = clips.indexOfFirst { it.startsWith("apple/shake_apple_tree") }
        // Writing 0 until shake also fails when the kick is missing (index -1), and the chain
        // requires kick, then shake, then collection.
        assertTrue(clips.toString(), kick in 0 until shake && shake < clips.indexOf("apple/collection"))
        val treat = clips.indexOfFirst { it == "apple/eat" || it == "apple/juggle apples" }
        // indexOfFirst gives -1 when neither treat plays, which fails the comparison, so one of
        // the two treats must follow the collection.
        assertTrue(clips.toString(), treat > clips.indexOf("apple/collection"))
        assertTrue(run.distanceOf("mini_scene/kick_the_apple_tree", 8) < 10f)
        // The tree shook with him and swings idly again.
        assertEquals("idle", run.arena.tree.spine.state.getCurrent(0)?.animationName)
    }

    @Test
    fun thePullupsActionHangsGrandpaOnTheAppleTreeBranchAndLetsHimDown() {
        val run = VillageRun("@pullups")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_pullups ends", 120))
        val clips = run.clips
        val pulls = listOf("pull_up/start_fail", "pull_up/start", "pull_up/default", "pull_up/fail", "pull_up/end")
        assertInOrder(clips, pulls)
        assertTrue(run.distanceOf("pull_up/start", 8) < 10f)
        // The branch bent with him and has let him go.
        assertEquals("pull_up/end", run.arena.tree.spine.state.getCurrent(0)?.animationName)
        // The tree no longer holds grandpa as an attachment once the scene is over.
        assertTrue(!run.arena.tree.hasAttachment(run.arena.grandpa))
    }

    @Test
    fun theWorkoutActionRunsTheFourWorkoutsInSportsWearThenGrandpaGetsHisBreath() {
        val run = VillageRun("workout")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_workout starts", 60))
        // Read at the start line, while the sports base skin is still on.
        assertEquals("sport", run.arena.grandpa.baseAnim)
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_workout ends", 120))
        val clips = run.clips
        val workouts = (1..4).map { "fitness/workout_$it" }
        // Each of the four workouts plays exactly once.
        assertTrue(clips.toString(), workouts.all { w -> clips.count { it == w } == 1 })
        // A missing breath clip gives index -1, so every comparison fails and the test fails.
        assertTrue(clips.toString(), workouts.all { clips.indexOf(it) < clips.indexOf("fitness/breath_after_workout") })
        // The first workout must happen at node 9 or on the stretch from 20 % to 50 % of the way
        // from node 5 to node 9.
        assertTrue(run.placeOf(clips.first { it in workouts }).let { atNode(run, it, 9) || on(run, it, 5, 9, 0.2f, 0.5f) })
    }

    @Test
    fun theYogaActionSitsGrandpaInBothLotusPosesThenStandsHimUp() {
        val run = VillageRun("yoga")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_workout ends", 120))
        val clips = run.clips
        val lotus = listOf("fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish",
            "fitness/lotos_face_start", "fitness/lotos_face_idle", "fitness/lotos_face_finish")
        // The position poses and the face poses are each checked for their own start, idle, finish
        // order, and no order is required between the two groups.
        assertInOrder(clips, lotus.subList(0, 3))
        assertInOrder(clips, lotus.subList(3, 6))
        val seat = run.placeOf(clips.first { it in lotus })
        assertTrue(seat.toString(), atNode(run, seat, 8) || atNode(run, seat, 9) || on(run, seat, 5, 9, 0.2f, 0.5f))
        // A lotus pose is no pose to leave him in.
        assertTrue(run.arena.grandpa.trackAnims[0] !in lotus)
    }

    @Test
    fun theArtistActionPaintsTheSummerTreeAtItsSpotThenGrandpaCarriesThePictureIn() {
        val run = VillageRun("artist")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_artist ends", 120))
        val clips = run.clips
        assertEquals("artist/home_out", clips.first())
        val painting = listOf("artist/start") + (1..6).map { "artist/summer_tree/paint_$it" } + "artist/summer_tree/finish"
        assertInOrder(clips, painting)
        assertTrue(run.distanceOf("artist/start", 46) < 10f)
        assertTrue(clips.toString(), clips.indexOf("artist/summer_tree/home_in") > clips.indexOf(painting.last()))
        assertTrue(run.distanceOf("artist/summer_tree/home_in", 2) < 10f)
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_artist ends"])
    }

    @Test
    fun theMonaActionPaintsGrandmaOnTheBenchAsTheMonaLisaThenGrandpaGoesIn() {
        val run = VillageRun("mona")
        // Grandma sits on her bench (flag 1: seated already); then grandpa's wander hands over.
        run.arena.grandma.playScript(GrandmaBenchScript().apply { setFlags(1) })
        // Grandma must already be seated before grandpa's wander makes its choice on the next
        // line, because the scene chosen depends on her.
        assertTrue(run.runUntil("grandma_bench starts", 5))
        (run.arena.grandpa.script as GrandpaWander).skipDelay()
        // She sat for it on the bench (till her bench ends; then her wander takes her in).
        assertTrue(run.scripts("grandma").toString(), run.runUntil("grandma: grandma_bench ends", 120))
        // The bench seat is node 34 moved by (33, 65); she must still be within 1 unit of it when
        // her bench scene ends.
        val seat = run.arena.nav.getNode(34).position.plus(Vector2(33f, 65f))
        assertTrue(Vector2(run.arena.grandma.worldX, run.arena.grandma.worldZ).distance(seat) < 1f)
        // The track name is also the failure message; track 1 must end on a hand reaction clip.
        assertTrue(run.arena.grandma.trackAnims[1], run.arena.grandma.trackAnims[1].startsWith("tracks/hand/reaction/"))
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_artist ends", 120))
        val clips = run.clips
        val painting = listOf("artist/monalisa/start") + (1..6).map { "artist/monalisa/paint_$it" } +
            "artist/monalisa/idle_7" + "artist/monalisa/finish"
        assertInOrder(clips, painting)
        // With grandma on the bench, the artist scene paints her, so no summer tree clip plays.
        assertTrue(clips.toString(), clips.none { it.startsWith("artist/summer_tree/") })
        // The easel stands at node 7 moved by (-100, -20), and the first Mona Lisa clip must start
        // within 10 units of it.
        val easel = run.arena.nav.getNode(7).position.plus(Vector2(-100f, -20f))
        assertTrue(run.placeOf("artist/monalisa/start").distance(easel) < 10f)
        assertTrue(clips.toString(), clips.indexOf("artist/monalisa/home_in") > clips.indexOf(painting.last()))
        assertTrue(run.distanceOf("artist/monalisa/home_in", 2) < 10f)
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_artist ends"])
    }

    @Test
    fun theTamburinActionDancesTheShamanDanceAtItsNodeThenGrandpaGoesIn() {
        val run = VillageRun("tamburin")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_shaman ends", 120))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val dance = listOf("schaman/start", "schaman/dance", "schaman/finish")
        assertInOrder(clips, dance)
        assertTrue(run.distanceOf("schaman/dance", 50) < 10f)
        assertTrue(clips.toString(), clips.indexOfFirst { it.startsWith("home_in/") } > clips.indexOf("schaman/finish"))
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_shaman ends"])
        // Grandpa may still carry something only if goneOn shows that a next scene started in the
        // same step.
        assertTrue(run.arena.grandpa.carriedItem == null || goneOn(run))
    }

    @Test
    fun theBucketActionFetchesWaterFromTheWellThenGrandpaCarriesItIn() {
        val run = VillageRun("bucket")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_well ends", 120))
        val clips = run.clips
        val errand = listOf("well/home_out", "well/walk_empty_bucket", "well/take_water2", "well/walk_full_bucket", "well/home_in_45")
        // Filtering keeps only these five clips, so other clips may fall between them, but each
        // must appear exactly once and in this order.
        assertEquals(errand, clips.filter { it in errand })
        assertEquals(errand.first(), clips.first())
        // He draws the water within 1 unit of node 33.
        assertTrue(run.distanceOf("well/take_water2", 33) < 1f)
        assertTrue(run.distanceOf("well/home_in_45", 2) < 10f)
        // The well's handle turned with him.
        assertEquals("animation2", (run.arena.container.getChildByName("well_spn") as SpineActor).spine.state.getCurrent(0)?.animationName)
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_well ends"])
    }

    @Test
    fun theSpadeActionDigsAtOneOfItsSpotsThenGrandpaTakesTheSpadeIn() {
        val run = VillageRun("spade")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_digging ends", 240))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val start = clips.indexOf("diging/dig_start2")
        assertTrue(clips.toString(), start >= 0 && clips.indexOf("diging/dig") > start)
        assertTrue(clips.toString(), clips.indexOfLast { it.startsWith("home_in/") } > clips.indexOf("diging/dig"))
        val nav = run.arena.nav
        // This point is node 20 pushed on away from node 3 by 0.99 of their gap; for example, node
        // 3 at (0, 0) and node 20 at (100, 0) give (199, 0).
        val far = nav.getNode(20).position.let { it.plus(it.minus(nav.getNode(3).position).times(0.99f)) }
        val spot = run.placeOf("diging/dig_start2")
        // The dig is started at one of two spots: near node 36 or near the far point.
        assertTrue(spot.toString(), run.distanceOf("diging/dig_start2", 36) < 15f || spot.distance(far) < 15f)
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_digging ends"])
        assertTrue(run.arena.grandpa.carriedItem == null || goneOn(run))
    }

    @Test
    fun theScytheActionMowsTheLawnForThreeMinutesThenGrandpaGoesIn() {
        val run = VillageRun("scythe")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_mow ends", 300))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val mowing = listOf("mow/mow_start2", "mow/mow", "mow/mow_finish2")
        assertInOrder(clips, mowing)
        // He starts 40 to 60 % of the way from the door's node 2 to node 0.
        assertTrue(on(run, run.placeOf("mow/mow_start2"), 2, 0, 0.4f, 0.6f))
        assertTrue(clips.toString(), clips.indexOfLast { it.startsWith("home_in/") } > clips.indexOf("mow/mow_finish2"))
        assertEquals(true, run.hiddenAtLine["Script: grandpa: grandpa_mow ends"])
        assertTrue(run.arena.grandpa.carriedItem == null || goneOn(run))
    }

    @Test
    fun theSunbatheActionLaysGrandpaOutUndressedForTwoMinutesThenHeRises() {
        val run = VillageRun("sunbathe")
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_sunbathe starts", 60))
        // He is in one of the undressed skins at the start line, before the first clip is checked.
        assertTrue(run.arena.grandpa.baseAnim in GrandpaActivity.NAKED_SKINS)
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_sunbathe ends", 240))
        val clips = run.clips
        assertTrue(clips.toString(), clips.first().startsWith("home_out/"))
        val start = clips.indexOf("sunbathe/start")
        val end = clips.indexOf("sunbathe/end")
        // start > 0 requires a clip before the lie-down, and every clip between start and end must
        // be an idle or a rotation clip.
        assertTrue(clips.toString(), start > 0 && end > start && clips.subList(start + 1, end).all { it.startsWith("sunbathe/idle") || it.startsWith("sunbathe/rotation") })
        val spot = run.placeOf("sunbathe/start")
        val nav = run.arena.nav
        // In the third case end is given, so b = -1 is not used: way is (1, 0) from node 46, t is
        // measured in units, and the place must lie within 10 of the points 60 to 90 units along x
        // from node 46.
        assertTrue(spot.toString(), on(run, spot, 0, 52, 0.4f, 0.6f) || on(run, spot, 52, 50, 0.4f, 0.6f) ||
            on(run, spot, 46, -1, 60f, 90f, Vector2(1f, 0f).plus(nav.getNode(46).position)))
    }

    // The choices of the mowing, each made to go one way: every draw of the scenes' random source
    // gives the same bits (see drawing).

    @Test
    fun mowing_aForgottenThingTakesGrandpaBackInBeforeHeMows() {
        drawing(0x10000004) // (bits ushr 1) % 5 == 0: the forgotten thing
        val run = VillageRun("scythe")
        assertTrue(run.runUntil("grandpa_mow ends", 300))
        val clips = run.clips
        val forgot = clips.indexOf("mini_scene/forgot_something")
        val back = clips.indexOfFirst { it.startsWith("home_in/") }
        // withIndex lets the search require i > back while still returning an index into the whole
        // list, so the second home_out has to come after his return indoors and before the mowing
        // starts.
        val out = clips.withIndex().indexOfFirst { (i, c) -> i > back && c.startsWith("home_out/") }
        assertTrue(clips.toString(), clips.first().startsWith("home_out/") && forgot in 1 until back && out in back until clips.indexOf("mow/mow_start2"))
    }

    @Test
    fun mowing_linesTurnBackPast125_andAMoodlessGrandpaSweats() {
        // Following drawing's rules, nextInt(5) gives 0x08000000 % 5 = 3, not 0, so he forgets
        // nothing; nextFloat gives 0x100000 / 2^24 = 0.0625.
        drawing(0x10000000) // no forgotten thing; nextFloat 0.06
        val run = VillageRun("scythe")
        // Mood is set after the run is built and before the mowing scene starts.
        run.arena.grandpa.moodModel.setValue(0f)
        val lines = watchLines(run, "grandpa_mow", "mow/mow", "mow/mow_sweat")
        // There must be at least three lines, and each one faces a different way from the line
        // before it, so he mows back and forth.
        assertTrue(lines.toString(), lines.size >= 3 && lines.zipWithNext().all { (a, b) -> a.first != b.first })
        // The last line is excluded because the end of the mowing may cut it short.
        assertTrue(lines.toString(), lines.dropLast(1).all { it.second > 125f })
        assertTrue(run.clips.toString(), "mow/mow_sweat" in run.clips)
    }

    @After
    fun drawFreely() {
        // RandomSource.generator is shared by all scenes, so without this reset a pinned generator
        // would stay in place for later tests in the same process.
        RandomSource.generator = Random.Default
    }

    /**
     * Every draw of the scenes' random source gives these bits: nextInt(2) and nextBoolean() their
     * top bit, nextInt(n) for other n the lower 31 modulo n, nextFloat() the top 24 as a fraction.
     */
    private fun drawing(bits: Int) {
        RandomSource.generator = object : Random() {
            // Kotlin masks shift counts to 5 bits, so ushr 32 would return all the bits unchanged;
            // the guard returns 0 for a zero-bit draw. For example, nextBits(1) on 0x10000000
            // gives 0.
            override fun nextBits(bitCount: Int) = if (bitCount == 0) 0 else bits.ushr(32 - bitCount)
        }
    }

    /**
     * The lines the scene works along, watched each second while grandpa plays its work clips:
     * each line's facing and how far he went along it.
     */
    private fun watchLines(run: VillageRun, scene: String, vararg work: String): List<Pair<Int, Float>> {
        val lines = ArrayList<Pair<Int, Float>>()
        var start = 0f
        val grandpa = run.arena.grandpa
        assertTrue(runWatching(run, "$scene ends", 300) {
            if (grandpa.trackAnims[0] in work) {
                // The first sample always starts a line, because lastOrNull is null; after that, a
                // new line starts only when the direction changes.
                if (lines.lastOrNull()?.first != grandpa.direction) {
                    start = grandpa.worldX
                    lines += grandpa.direction to 0f
                }
                // The last entry is overwritten with the distance from that line's start at the
                // latest sample. For example, facing 1 from x 100 with samples at 160 and 240, the
                // entry becomes (1, 140).
                lines[lines.size - 1] = grandpa.direction to Math.abs(grandpa.worldX - start)
            }
        })
        return lines
    }

    /**
     * Runs until the log has the line, a second at a time, calling watch after each second.
     */
    private fun runWatching(run: VillageRun, line: String, seconds: Int, watch: () -> Unit): Boolean {
        repeat(seconds) {
            // Each runUntil call covers at most one second. watch is skipped on the second the
            // line appears, and false is returned only after every second has passed without it.
            if (run.runUntil(line, 1)) return true
            watch()
        }
        return false
    }

    /**
     * Whether grandpa has gone on to his next scene in the step his scene ended in: after an
     * action's scene his wander chooses at once.
     */
    private fun goneOn(run: VillageRun) = run.scripts("grandpa").last().endsWith(" starts")

    /**
     * A place within 10 units of the node counts as at it.
     */
    private fun atNode(run: VillageRun, place: Vector2, node: Int) = place.distance(run.arena.nav.getNode(node).position) < 10f

    /**
     * Whether the place is within 10 of the way from node a to node b (to the point given instead
     * of b), between the parts from and to of it.
     */
    private fun on(run: VillageRun, place: Vector2, a: Int, b: Int, from: Float, to: Float, end: Vector2? = null): Boolean {
        val start = run.arena.nav.getNode(a).position
        val way = (end ?: run.arena.nav.getNode(b).position).minus(start)
        // t projects the offset from start onto way and divides by its squared length, giving 0 at
        // start and 1 at the end. For example, a = (0, 0), b = (100, 0) and place (45, 5) give t =
        // 0.45, which keeps (45, 0) at distance 5 and passes; place (80, 0) is clamped to t = 0.6,
        // giving (60, 0) at distance 20, which fails.
        val t = (place.minus(start).x * way.x + place.minus(start).y * way.y) / (way.x * way.x + way.y * way.y)
        return start.plus(way.times(t.coerceIn(from, to))).distance(place) < 10f
    }
}
