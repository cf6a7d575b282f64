package app.script

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The village from MainActivity over a quarter of an hour of its clock: its characters do not stop
 * for good after their first scenes.
 */
@RunWith(RobolectricTestRunner::class)
class VillageLivesTest {
    @Test
    fun grandmaAndTheAnimalsStillLiveInTheLastFiveOfFifteenMinutes() {
        val run = VillageRun()
        val characters = with(run.arena) { listOf(grandma, cat, dog, cow, horse) }
        run.runUntil("never", 600)
        val started = characters.associateWith { run.scripts(it.name).count { line -> line.endsWith(" starts") } }
        // What each plays on its body's track and on its head's (an animal's) or hand's (a human's).
        val clips = characters.associateWith { mutableSetOf(it.trackAnims.take(2)) }
        repeat(300) {
            run.runUntil("never", 1)
            characters.forEach { clips.getValue(it).add(it.trackAnims.take(2)) }
        }
        for (character in characters) {
            val scripts = run.scripts(character.name)
            // A script started or a new clip played, or it waits hidden with its script running.
            val lives = scripts.count { it.endsWith(" starts") } > started.getValue(character) || clips.getValue(character).size > 1 ||
                !character.isVisible && character.script?.isRunning == true
            assertTrue("${character.name}: ${scripts.takeLast(4)} ${clips.getValue(character)}", lives)
        }
    }
}
