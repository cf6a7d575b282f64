/*
 * Builds the main activity in the village with the "#turns" action and samples grandpa every 100
 * ms of looper time while grandpa_walk_around_house runs. The scene's start and end are read from
 * captured standard output. Each sample adds grandpa's clip name when it changes, the track angle
 * seen under that clip, and each new nav point together with his distance from it. The assertions
 * then check the order of the spots, that he reaches each within 20 units, and that every turn
 * clip plays in order and sweeps through more than one angle.
 */
package app.grandpa

import android.content.Intent
import app.script.VillageLandscape
import geom.Vector2
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class GrandpaWalkAroundHouseTest {
    @Test
    fun grandpaWalksToTwoSpotsAndTurnsThroughTheAngleClips() {
        val clips = mutableListOf<String>()
        val spots = mutableListOf<Int>()
        val misses = mutableListOf<Float>()
        val angles = mutableMapOf<String, MutableSet<Int>>()
        var frames = 0
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Output is captured before the activity is built so the start line cannot be missed, and
        // the finally block puts the old stream back even if setup or the loop throws.
        System.setOut(PrintStream(out, true))
        try {
            val activity = Robolectric.buildActivity(
                MainActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_LANDSCAPE, MainActivity.VILLAGE)
                    .putExtra(MainActivity.EXTRA_ACTION, "#turns")
            ).setup().get()
            val arena = (activity.landscape as VillageLandscape).arena
            val grandpa = arena.grandpa
            // The wander that runs the scene waits up to 30 s first; two laps take about 20 s.
            while (!out.toString().contains("grandpa_walk_around_house ends") && frames++ < 600) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                // Ticks before the start line are skipped, so the wander's own clips and spots
                // never enter the lists.
                if (!out.toString().contains("grandpa_walk_around_house starts")) continue
                if (out.toString().contains("grandpa_walk_around_house ends")) break
                // Only a change of clip is recorded, so a clip held over many ticks appears once;
                // the same clip played again after another one appears again.
                if (clips.lastOrNull() != grandpa.animNames[0]) clips.add(grandpa.animNames[0])
                grandpa.getTracks()[0]?.let { angles.getOrPut(grandpa.animNames[0]) { mutableSetOf() }.add(grandpa.getTrackAngle(it)) }
                if (spots.lastOrNull() != grandpa.currentPointId) {
                    spots.add(grandpa.currentPointId)
                    misses.add(arena.nav.getNode(grandpa.currentPointId).position.distance(Vector2(grandpa.worldX, grandpa.worldZ)))
                }
            }
        } finally {
            System.setOut(stdout)
        }
        val log = out.toString().lines().filter { it.startsWith("Script: grandpa: grandpa_walk_around_house") }
        assertEquals(listOf("starts", "ends"), log.map { it.substringAfterLast(" ") })
        // Because spots are kept only on change, this list means exactly three distinct points in
        // a row, with no other point in between.
        assertEquals(listOf(34, 45, 11), spots)
        assertTrue(misses.toString(), misses.all { it < 20f })
        val turns = listOf("0_to_from_45", "from_45_to_from_90", "from_90_to_from_45", "from_45_to_0", "0_to_45", "45_to_90", "90_to_45", "45_to_0")
        assertEquals(turns.map { "walk/$it" }, clips.filter { "_to_" in it && "flip" !in it })
        // Each turn clip's angle goes from its start direction to its end one as it plays.
        assertEquals(turns, turns.filter { angles["walk/$it"].orEmpty().size > 1 })
    }
}
