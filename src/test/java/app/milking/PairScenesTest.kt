package app.milking

import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaWanderScript
import app.grandpa.GrandpaBench
import app.grandpa.GrandpaWander
import app.script.VillageRun
import app.script.assertInOrder
import app.script.startAction
import app.walk.WalkLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import random.RandomSource
import village.cat.CatWanderBehavior
import kotlin.math.abs
import kotlin.random.Random

/**
 * The scenes of grandpa and grandma together, each started by its village action: both walk to
 * their spots, play the scene in step, end it together and go back to their wander.
 */
@RunWith(RobolectricTestRunner::class)
class PairScenesTest {
    @Test
    fun theSwingsActionSwingsGrandmaOnTheTreeThenBothGoBackToTheirWander() {
        val run = playThrough("swings", "grandpa_swings", "go")
        // Both lists are held to the same predicates: the two play the swing's clips in step.
        val swing = arrayOf<(String) -> Boolean>({ it == "swings/start" }, { it.startsWith("swings/default") }, { it.startsWith("swings/finish") })
        assertInOrder(run.clips, *swing)
        assertInOrder(run.partnerClips, *swing)
        // She is off the tree's swing again (she may be indoors by now: her wander takes her in).
        assertTrue(!run.arena.grandma.hasParentActor())
    }

    @Test
    fun withEveryRollLowTheSwingGoesMegaAndBothPlayTheChosenMegaFinish() {
        // Every roll low: the recall turn comes (the swing goes mega), and the scene picks the second
        // mega finish.
        RandomSource.generator = lowRolls
        try {
            val run = VillageRun("swings")
            assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa: grandpa_swings ends", 240, run.arena.grandpa, run.arena.grandma))
            // Across both actors only finish_mega2 appears among the finishes: no other finish was
            // picked.
            assertEquals(run.clips.toString() + run.partnerClips, listOf("swings/finish_mega2"), (run.clips + run.partnerClips).filter { it.startsWith("swings/finish") }.distinct())
        } finally {
            RandomSource.generator = Random.Default
        }
    }

    @Test
    fun thePhotoActionHasGrandpaShootGrandmaPosingThenBothGoBackToTheirWander() {
        val run = playThrough("photo", "grandpa-photo", "grandma-photo")
        assertInOrder(run.clips, { it == "photo/start" }, { it.matches(Regex("photo/(pose_\\d|fatality)")) }, { it == "photo/end" }, { it == "mini_scene/sweat" })
        assertInOrder(run.partnerClips, { it.matches(Regex("photo/(pose_\\d|fatality)")) }, { it == "dance/happy/start" }, { it == "dance/happy/end" })
    }

    @Test
    fun thePattyCakeActionPlaysItsRoundsThenBothGoBackToTheirWander() {
        val run = playThrough("patty_cake", "grandpa-patty-cake", "grandma-patty-cake")
        val game = arrayOf<(String) -> Boolean>({ it == "patty_cake/start" }, { it == "patty_cake/default" }, { it.startsWith("patty_cake/confused") }, { it.startsWith("patty_cake/consolation") })
        assertInOrder(run.clips, *game)
        assertInOrder(run.partnerClips, *game)
        // He no longer rides on her (he may be indoors by now, or on a bar: his wander has gone on).
        assertFalse(run.arena.grandma.hasAttachment(run.arena.grandpa))
    }

    @Test
    fun theVillageClosesWhileGrandpaRidesOnGrandmaInThePattyCake() {
        val run = VillageRun("patty_cake")
        assertTrue(run.runUntil("grandpa: grandpa-patty-cake starts", 240, run.arena.grandpa, run.arena.grandma))
        // "never" never ends, so this only runs 3 s more with grandpa still riding on her.
        run.runUntil("never", 3, run.arena.grandpa, run.arena.grandma)
        assertTrue(run.arena.grandpa.hasParentActor())
        // The scene is cancelled with the village: he is taken off her, nothing throws.
        run.controller.pause().stop().destroy()
        assertFalse(run.arena.grandpa.hasParentActor())
    }

    @Test
    fun theSnowballActionInWinterPlaysTheFightThenOneRunsOffAndBothGoBackToTheirWander() {
        val run = playThrough("snowball", "grandpa-snowball", "grandma-snowball", "winter")
        // Grandpa runs off, or, as she runs off, shrugs it off.
        assertInOrder(run.clips, { it == "play_snowballs/invite" }, { it.startsWith("play_snowballs/final") }, { it.startsWith("run/") || it == "reaction/nevermind" })
        assertInOrder(run.partnerClips, { it == "play_snowballs/throw" }, { it.startsWith("play_snowballs/final") }, { it.startsWith("run/") })
    }

    @Test
    fun whenSheRunsOffAfterTheSnowballsGrandpaRunsOnAFewStepsAndShrugsItOff() {
        // Every roll low as the action sets the fight up: she is the one to run off.
        RandomSource.generator = lowRolls
        // Rolls are low only while the run is set up, where the fight is decided; the default
        // generator is back before the run is played.
        val run = try { VillageRun("snowball", "winter") } finally { RandomSource.generator = Random.Default }
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa: grandpa-snowball ends", 240, run.arena.grandpa, run.arena.grandma))
        val final = run.placeOf(run.clips.first { it.startsWith("play_snowballs/final") })
        assertTrue(run.clips.toString(), "reaction/nevermind" in run.clips)
        // He stops 200 from where the final was played, give or take 25.
        assertEquals(200f, abs(run.placeOf("reaction/nevermind").x - final.x), 25f)
    }

    @Test
    fun theDogPlayActionHasGrandpaThrowTheStickForTheDogThenBothGoBack() {
        val run = playWithDog("dog_play")
        assertInOrder(run.clips, { it == "dog/whistle" }, { it.startsWith("dog/stick_play/throw_stick") })
        // The dog sits waiting, then runs for the stick (or for nothing) and brings it back.
        assertInOrder(run.partnerClips, { it == "pose_change/stand_to_sit" }, { it.matches(Regex("grandpa/stick_play/(run_for_.*|jump_bite_stick.*)")) })
    }

    @Test
    fun theSausageActionHasGrandpaFeedTheDogThenBothGoBack() {
        val run = playWithDog("@sausage")
        assertInOrder(run.clips, { it == "dog/whistle" }, { it.matches(Regex("dog/eat/(sosiska|sosiskis|sosiskis2)")) })
        assertInOrder(run.partnerClips, { it == "pose_change/stand_to_sit" }, { it.matches(Regex("grandpa/eat/(big_sausage_end|one_sosiska_turn|dog_win)")) })
    }

    /**
     * Puts the dog above the road (a level both scenes fit), starts the action there and runs it
     * until grandpa and the dog leave the scene's activity, within seconds of each other, watching
     * grandpa and the dog; then grandpa is in his wander.
     */
    private fun playWithDog(action: String): VillageRun {
        val run = VillageRun()
        val grandpa = run.arena.grandpa
        val dog = run.arena.dog
        // The dog's script has to be running before its level is set and the action started.
        assertTrue(run.runUntil("dog: dog starts", 10))
        dog.currentLevelId = WalkLevel.LevelId.ABOVE_ROAD
        assertTrue(run.arena.startAction(action))
        // The dog took the scene: both are on their way to it.
        assertTrue(grandpa.goingActivity != null && grandpa.goingActivity == dog.goingActivity)
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("resetActivity() for grandpa", 240, grandpa, dog))
        // The dog is given 10 s after grandpa to leave too.
        assertTrue(run.scripts("dog").toString(), run.runUntil("resetActivity() for dog", 10, grandpa, dog))
        // Neither is held in the scene's activity any more.
        assertEquals(null, grandpa.activity ?: dog.activity)
        assertTrue(grandpa.script.toString(), grandpa.script is GrandpaWander && grandpa.script!!.isRunning)
        return run
    }

    @Test
    fun theGrandmaCatPlayActionPlaysTheBowThenBothGoBackToTheirWander() {
        val run = VillageRun("@grandma_cat_play", "summer")
        val grandma = run.arena.grandma
        val cat = run.arena.cat
        assertTrue(run.scripts("grandma").toString(), run.runUntil("grandma: goCatPlay ends", 240, grandma, cat))
        assertTrue(run.scripts("cat").toString(), run.runUntil("cat: cat ends", 5, grandma, cat))
        // The bow's start, its turns (a fall now and then), and its end or the cat's catch.
        assertInOrder(run.clips, { it == "cat/bow/start" }, { it.matches(Regex("cat/bow/(default|fall|fall_laugh)")) }, { it == "cat/bow/end" || it == "cat/bow/catch" })
        assertInOrder(run.partnerClips, { it == "grandma/bow/start" }, { it.matches(Regex("grandma/bow/(default|fall)")) }, { it == "grandma/bow/end" || it == "grandma/bow/catch" })
        assertTrue(grandma.script.toString(), grandma.script is GrandmaWanderScript && grandma.script!!.isRunning)
        assertTrue(cat.script.toString(), cat.script is CatWanderBehavior && cat.script!!.isRunning && cat.activity == null)
        run.controller.pause().stop().destroy()
    }

    /**
     * The README's host part: grandpa sits on the bench, then grandma beside him; she falls asleep
     * (the sleep script), and the finish script ends it: their reactions, he wakes, and both go back
     * to their wander.
     */
    @Test
    fun theBenchSleepPairPlaysOnTheBenchThenBothGoBackToTheirWander() {
        val run = VillageRun()
        val grandpa = run.arena.grandpa
        val grandma = run.arena.grandma
        assertTrue(run.runUntil("grandma: grandma_wander starts", 10, grandpa, grandma))
        val bench = GrandpaBench(0)
        val seat = GrandmaBenchScript()
        grandpa.seize {}
        grandpa.playScript(bench)
        // Waits until grandpa idles on the bench and no partner is tagged on his script yet.
        runWhile(run) { !(grandpa.trackAnims[0].matches(Regex("bench/(idle_.*|bench_idle_apple)")) && bench.tags.isEmpty()) }
        grandma.playScript(seat)
        // Waits until she has sat down and is in the bench's default clip.
        runWhile(run) { grandma.trackAnims[0] != "bench/default" }
        BenchSleepScript(bench, seat, DualActorScript.StartMode.BOTH).start()
        runWhile(run) { grandma.trackAnims[0] != "bench/sleep_idle" }
        BenchSleepFinishScript(bench, seat, DualActorScript.StartMode.BOTH).start()
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa: grandpa_bench ends", 60, grandpa, grandma))
        assertTrue(run.scripts("grandma").toString(), run.runUntil("grandma: grandma_bench ends", 30, grandpa, grandma))
        // She sleeps, then both react in step, and he wakes.
        val sleep = run.partnerClips.indexOf("bench/sleep_start")
        // Six clips from her sleep start: sleep_start, sleep_idle and four reactions. If
        // sleep_start is missing, indexOf gives -1 and subList throws instead of failing the
        // assertion.
        assertEquals(run.partnerClips.toString(), listOf("bench/sleep_start", "bench/sleep_idle") + GrandmaBenchScript.sleepReactions(), run.partnerClips.subList(sleep, sleep + 6))
        val reactions = run.clips.indexOf(GrandpaBench.sleepAnims()[0])
        // Five clips from his first reaction: the list only matches if sleepAnims() holds four,
        // then the sleep finish.
        assertEquals(run.clips.toString(), GrandpaBench.sleepAnims().toList() + "bench/bench_sleep_finish", run.clips.subList(reactions, reactions + 5))
        assertTrue(grandpa.script.toString(), grandpa.script is GrandpaWander && grandpa.script!!.isRunning)
        assertTrue(grandma.script.toString(), grandma.script is GrandmaWanderScript && grandma.script!!.isRunning)
    }

    /**
     * Every roll of the scenes' random numbers the lowest.
     */
    private val lowRolls = object : Random() {
        // With no bits, nextInt() and nextInt(n) give 0, nextBoolean() false, nextFloat() 0f and
        // nextInt(from, until) gives from.
        override fun nextBits(bitCount: Int) = 0
    }

    /**
     * Lets the clock run a second at a time while the condition holds (two minutes at most).
     */
    private fun runWhile(run: VillageRun, condition: () -> Boolean) {
        var seconds = 0
        while (condition() && seconds++ < 120) run.runUntil("\u0000", 1, run.arena.grandpa, run.arena.grandma)
    }

    /**
     * Runs the action until both scene scripts have ended, within seconds of each other, watching
     * grandpa and grandma; then each is in its wander again, and stays in it (her wander would end
     * within its longest wait, 30 s).
     */
    private fun playThrough(action: String, grandpaScene: String, grandmaScene: String, season: String = "summer"): VillageRun {
        // Summer unless given: the snowball scenes need winter.
        val run = VillageRun(action, season)
        val grandpa = run.arena.grandpa
        val grandma = run.arena.grandma
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa: $grandpaScene ends", 240, grandpa, grandma))
        // Her scene must end within 5 s of his.
        assertTrue(run.scripts("grandma").toString(), run.runUntil("grandma: $grandmaScene ends", 5, grandpa, grandma))
        assertTrue(grandpa.script.toString(), grandpa.script is GrandpaWander && grandpa.script!!.isRunning)
        assertTrue(grandma.script.toString(), grandma.script is GrandmaWanderScript && grandma.script!!.isRunning)
        // 35 s is longer than her longest wait of 30 s, so a wander about to end would end within
        // this run.
        assertFalse(run.runUntil("grandma: grandma_wander ends", 35, grandpa))
        return run
    }
}
