package village.butterfly

import app.bug.BugActor
import app.script.VillageRun
import app.script.assertInOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import spine.actor.SpineActor
import util.DebugFlags
import village.butterfly.Butterfly.ButterflyType
import yo.lib.mp.gl.landscape.actor.LandscapeActor.OFF_VIEWPORT_MARGIN

/**
 * The village's insects: the grass bugs and the butterflies, moths and fireflies its parts send
 * across the view, each on its part's spawn timer or by the village's actions; and the stork's
 * visit to its nest.
 */
@RunWith(RobolectricTestRunner::class)
class InsectsAndStorkTest {
    /**
     * Only the stage's direct children are counted.
     */
    private fun VillageRun.bugs() = arena.landscape.stage().children.filterIsInstance<BugActor>()

    private fun VillageRun.butterflies() = arena.landscape.stage().children.filterIsInstance<Butterfly>()

    /**
     * One frame of the given milliseconds: the spawn timers (at most 8 minutes for the bugs, 2 for
     * the butterflies) run out in it.
     */
    private fun VillageRun.frame(ms: Long) = arena.landscape.renderer.ticker.setDuration(ms)

    /**
     * Beyond a side of the viewport by its margin. The actor's own width is left out: it changes with
     * the clip played last, which may be a turn or a landing queued before the flight went off.
     */
    private fun offTheView(actor: SpineActor) =
        actor.worldX <= actor.getViewportSideWorldX(1) - OFF_VIEWPORT_MARGIN ||
            actor.worldX >= actor.getViewportSideWorldX(2) + OFF_VIEWPORT_MARGIN

    @Test
    fun theBugActionSendsABugFlyingAcrossUntilItLeavesTheView() {
        val run = VillageRun("@bug")
        // The action spawns exactly one bug; none or a second one fails here.
        val bug = run.bugs().single()
        assertTrue(run.runUntil("bug: Bug ends", 120, bug))
        // The flight loop must be the first clip played.
        assertEquals("fly_loop", run.clips.first())
        // It left the view (a turn it takes there may face it back) and was given back to the pool.
        assertTrue(run.clips.toString(), offTheView(bug))
        assertNull(bug.parent)
    }

    @Test
    fun byDayAButterflySpawnsOnItsTimerAndLeavesTheView() {
        val run = VillageRun()
        // 120000 ms is 2 minutes, the butterflies' longest timer, so one spawns in this frame.
        run.frame(120_000)
        val butterfly = run.butterflies().single()
        assertEquals(ButterflyType.BUTTERFLY, butterfly.type)
        assertTrue(run.runUntil("butterfly: Butterfly ends", 120, butterfly))
        assertEquals("fly_loop", run.clips.first())
        assertTrue(run.clips.toString(), offTheView(butterfly))
        assertNull(butterfly.parent)
    }

    @Test
    fun atNightOnlyMothsAndFirefliesFly() {
        val run = VillageRun()
        // Set before the frame, so the spawn sees the night's phase.
        run.arena.landscape.context.state.dayPhase.setValue(0.05)
        run.frame(120_000)
        val type = run.butterflies().single().type
        assertTrue(type.toString(), type == ButterflyType.MOTH || type == ButterflyType.FIREFLY)
    }

    @Test
    fun theBugSpawnTimerSpawnsABugWithinEightMinutesUnlessDebugPaused() {
        val run = VillageRun()
        // 480000 ms is 8 minutes, the bugs' longest timer.
        run.frame(480_000)
        assertEquals(1, run.bugs().size)
        // The first village is torn down before a second one is built.
        run.controller.pause().stop().destroy()
        // A shared flag: the finally resets it so later tests don't run paused.
        DebugFlags.paused.value = true
        try {
            val paused = VillageRun()
            paused.frame(480_000)
            assertTrue(paused.bugs().isEmpty())
        } finally {
            DebugFlags.paused.value = false
        }
    }

    @Test
    fun theStorkLandsAtTheNestAndTheBabyAppears() {
        val run = VillageRun("@stork_baby")
        val host = run.arena.storkController
        val stork = host.stork
        val nest = host.nest
        assertTrue(run.scripts("father").toString(), run.runUntil("father: Stork ends", 120, stork, nest))
        // It flies in, lands at the nest (just before it), feeds the baby and flies out; the nest
        // plays the baby's part beside it, and the father's track last.
        assertInOrder(run.clips, listOf("fly_loop", "fly_in", "feed", "fly_out"))
        // The landing must be within 2 world units of the nest.
        assertTrue(run.placeOf("fly_in").distance(nest.worldPosition) < 2f)
        assertInOrder(run.partnerClips, listOf("fly_in", "feed", "fly_out"))
        // The nest's track 1 must end on the father's fly-out.
        assertEquals("tracks/fly_out_father", nest.trackAnims[1])
        // Then it flies on out of the view, to wait there for its next visit.
        assertEquals(listOf("Stork starts", "Stork ends", "Stork starts"), run.scripts("father"))
        // Past the off-viewport x of side 2.
        assertTrue(stork.worldX > stork.getOffViewportWorldX(2))
    }
}
