package app.grandpa

import app.script.VillageRun
import app.script.assertInOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.gl.landscape.actor.LandscapeActor

@RunWith(RobolectricTestRunner::class)
class GrandpaKiteTest {
    @Test
    fun theKiteActionHasGrandpaFlyTheKiteRunningBetweenNodes9And3ThenRollItUpAndGoHome() {
        // The action is a hash-prefixed "#kite"; the scene must start within 60 and finish within
        // a further 120.
        val run = VillageRun("#kite")
        assertTrue(run.runUntil("grandpa_kite starts", 60))
        // The kite, its rope and its two tails are in the scene.
        assertEquals(4, run.arena.grandpa.children.count { it is LandscapeActor })
        assertTrue(run.scripts("grandpa").toString(), run.runUntil("grandpa_kite ends", 120))
        val clips = run.clips
        assertInOrder(clips, { it.startsWith("home_out/") }, { it == "stand" }, { it.startsWith("run/") }, { it.startsWith("walk/") }, { it.startsWith("home_in/") })
        // He turns at node 9 and node 3 by turns, and walks home from node 3.
        val turns = clips.indices.filter { clips[it] == "run/0_flip_left" }
        // `single` needs each turn to start within 20 units of exactly one of nodes 9 and 3, so a
        // turn near neither fails the test.
        val ends = turns.map { turn -> listOf(9, 3).single { run.places[turn].distance(run.arena.nav.getNode(it).position) < 20f } }
        // At least two turns, and no two in a row at the same node.
        assertTrue(clips.toString(), ends.size >= 2 && ends.zipWithNext().all { (a, b) -> a != b })
        assertTrue(run.places[clips.indexOfFirst { it.startsWith("walk/") }].distance(run.arena.nav.getNode(3).position) < 20f)
        // He walks home by the door (node 2), rolls the kite up standing, and goes in.
        val homeIn = clips.indexOfLast { it.startsWith("home_in/") }
        // The clip just before the last home_in must be stand.
        assertEquals("stand", clips[homeIn - 1])
        assertTrue(run.places[homeIn].distance(run.arena.nav.getNode(2).position) < 20f)
        // The kite and its ropes go with the scene.
        assertTrue(run.arena.grandpa.children.none { it is LandscapeActor })
    }
}
