package app.dog

import app.script.VillageRun
import app.walk.WalkLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The dog's scenes, each started by its village action through the dog's own play call.
 */
@RunWith(RobolectricTestRunner::class)
class DogScenesTest {
    @Test
    fun theDogActionStartsItsRoamingAfresh() {
        val run = VillageRun("dog")
        // Where the dog is, second by second, over 20 s.
        val xs = (1..20).map { run.runUntil("never", 1, run.arena.dog); run.arena.dog.worldX }
        // The arena's roaming gives way to the action's.
        assertEquals(listOf("dog starts", "dog cancelled", "dog starts"), run.scripts("dog").take(3))
        assertTrue("${run.clips} ${run.scripts("dog")} ${run.arena.dog.trackAnims.toList()}", run.clips.any { it.startsWith("walk/") })
        // It walks at its own pace, not a unit a second: over a hundred units in the 20 s.
        assertTrue(xs.toString(), xs.max() - xs.min() > 100f)
    }

    @Test
    fun theTestDogActionStandsItAtNode23ThenWalksItToNode0() {
        val run = VillageRun("#test_dog")
        assertTrue(run.scripts("dog").toString(), run.runUntil("dog ends", 60, run.arena.dog))
        assertTrue(run.places.toString(), run.distanceOf(run.clips.first(), 23) < 20f)
        assertTrue(run.arena.dog.worldX >= 0f)
    }

    @Test
    fun theBoneActionDigsWhereTheLandscapeKeptTheBone() {
        val run = VillageRun("bone")
        val info = run.arena.dog.landscape.getInfo()
        // Buried on an earlier visit: the dog reads it back as it loads.
        info.putJson("bone", DogActor.BoneData(100f, WalkLevel.LevelId.TREE).toJson())
        try {
            run.runUntil("never", 40, run.arena.dog)
            // The dog's own roaming may have begun a dig before the action came: the action's walk
            // and its dig follow.
            val walk = run.clips.indexOfFirst { it.startsWith("walk/") }
            val dig = run.clips.indices.firstOrNull { it > walk && run.clips[it].startsWith("scene/digs/") }
            assertTrue(run.clips.toString(), walk >= 0 && dig != null)
            assertEquals(run.arena.dog.levelMap.getLevel(WalkLevel.LevelId.TREE).worldZ, run.places[dig!!].y, 1f)
            // A bone it takes in its mouth is no longer kept in the ground.
            if (run.arena.dog.mouth == DogActor.MouthItem.BONE) assertEquals(null, info.getJson("bone"))
        } finally {
            info.putJson("bone", null)
        }
    }
}
