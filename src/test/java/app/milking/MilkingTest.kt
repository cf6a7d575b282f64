package app.milking

import app.grandma.GrandmaWanderScript
import app.script.VillageRun
import app.script.assertInOrder
import app.village.cow.CowWander
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Grandma's scenes with the animals, each started by its village action.
 */
@RunWith(RobolectricTestRunner::class)
class MilkingTest {
    @Test
    fun theMilkActionMilksTheCowTillTheBucketIsFullThenBothGoBackToTheirWander() {
        val run = VillageRun("milk")
        val grandma = run.arena.grandma
        val cow = run.arena.cow
        // Grandma and the cow are both watched, for at most 120 s.
        assertTrue(run.scripts("grandma").toString(), run.runUntil("ScriptGrandmaWaitCowOnTarget ends", 120, grandma, cow))
        assertInOrder(run.clips, { it.startsWith("milk/start") }, { it.startsWith("milk/milk") }, { it.startsWith("milk/end") })
        // The bucket's fill is stretched over the time limit; the milking ends when it is full,
        // within the last stroke and the end.
        val fill = run.arena.bucketActor.spine.state.getCurrent(0)
        // The time the fill ran past its end, in real seconds: trackTime 12, duration 10,
        // timeScale 0.5 gives 4 s. Zero or more means the bucket filled.
        val overFull = (fill.trackTime - fill.trackDuration) / fill.timeScale
        assertTrue("${fill.animationName} $overFull s", fill.animationName == "filling" && overFull in 0f..3f)
        // She goes on with her wander (which may soon take her in, and out again to a scene of grandpa's).
        assertTrue(grandma.script.toString(), grandma.script is GrandmaWanderScript && grandma.script!!.isRunning && !grandma.hasActivity() && grandma.carriedItem == null)
        assertTrue(run.scripts("cow").toString(), run.runUntil("animalWalk ends", 30, grandma, cow))
        // The cow walks in, moos while she milks, and walks off, 800 from her place by node 25.
        assertInOrder(run.partnerClips, { it == "walk/0" }, { it.startsWith("idle/moo") })
        // 750 rather than 800 leaves 50 of slack for where her walk stops.
        assertTrue("${cow.worldX}", abs(cow.worldX - run.arena.nav.getNode(25).position.x) > 750f)
        assertTrue(cow.script.toString(), cow.script is CowWander && cow.script!!.isRunning && !cow.hasActivity())
    }
}
