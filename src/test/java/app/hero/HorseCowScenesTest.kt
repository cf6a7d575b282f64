package app.hero

import app.script.VillageRun
import app.village.cow.CowWander
import app.walk.WalkLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import spine.actor.SpineActor
import util.DirectionMath

/**
 * The horse's and the cow's scenes and the cart ride, each started by its village action through
 * the animal's own calls.
 */
@RunWith(RobolectricTestRunner::class)
class HorseCowScenesTest {
    /**
     * How far x lies beyond the view's side (1 left, 2 right) at the actor's depth: positive out
     * of sight.
     */
    private fun SpineActor.beyond(side: Int, x: Float = worldX) = (x - getViewportSideWorldX(side)) * DirectionMath.sign(side)

    @Test
    fun theTestHorseActionWalksItInFromOffTheView() {
        val run = VillageRun("#test_horse")
        val horse = run.arena.horse
        assertTrue(run.scripts("horse").toString(), run.runUntil("horse: horse ends", 30, horse))
        // In from beyond the side behind it, to x = -200 on the backyard.
        assertTrue(run.places.toString(), horse.beyond(DirectionMath.opposite(horse.direction), run.places.first().x) > 0f)
        assertEquals(-200f, horse.worldX, 25f)
        assertEquals(run.arena.walkLevels.getBackyard().worldZ, horse.worldZ, 1f)
    }

    @Test
    fun theHorseActionStartsItsWanderAfresh() {
        val run = VillageRun("horse")
        val horse = run.arena.horse
        // No line "never" is logged, so this runs the full 2 seconds.
        run.runUntil("never", 2, horse)
        // The arena's wander gives way to the action's.
        assertEquals(listOf("horse_wander starts", "horse_wander cancelled", "horse_wander starts"), run.scripts("horse").filter { it.startsWith("horse_wander") })
        assertTrue(horse.script is HorseWanderScene)
    }

    @Test
    fun theHorseRunActionRunsItThroughTheViewSwishingItsTail() {
        val run = VillageRun("horse_run")
        val horse = run.arena.horse
        assertTrue(run.scripts("horse").toString(), run.runUntil("walk_through ends", 30, horse))
        assertTrue(run.clips.toString(), run.clips.isNotEmpty() && run.clips.all { it.startsWith("run/") })
        // From beyond one side of the view to beyond the other.
        assertTrue(run.places.toString(), horse.beyond(DirectionMath.opposite(horse.direction), run.places.first().x) > 0f)
        // It ends beyond the side it faces.
        assertTrue(horse.worldX.toString(), horse.beyond(horse.direction) > 0f)
        assertTrue(horse.trackAnims[2], horse.trackAnims[2].matches(Regex("tracks/tail_[1-4]")))
    }

    @Test
    fun theCartActionDrivesTheCartAcrossTheViewWithGrandpaOnIt() {
        val run = VillageRun("cart")
        val horse = run.arena.horse
        val grandpa = run.arena.grandpa
        assertTrue(run.runUntil("horse: horse starts", 10, grandpa))
        val direction = horse.direction
        // It comes in from beyond the side of the view behind it.
        assertTrue(horse.worldX.toString(), horse.beyond(DirectionMath.opposite(direction)) > 0f)
        // Along the road, the cart (once loaded) in step with the horse (a frame behind at most);
        // grandpa is hidden, his skeleton drawn on the cart, in his sleigh idle; the cart's loop
        // sound plays.
        run.runUntil("never", 3, grandpa)
        val cart = run.arena.container.children.single { it.name == "cart" } as SpineActor
        assertEquals(run.arena.walkLevels.getLevel(WalkLevel.LevelId.ROAD).worldZ, horse.worldZ, 1f)
        assertEquals(horse.worldX, cart.worldX, 20f)
        // The cart's z sits exactly 1 below the horse's.
        assertEquals(horse.worldZ - 1f, cart.worldZ, 0.01f)
        assertTrue(run.clips.toString(), "sleigh/idle" in run.clips)
        assertFalse(grandpa.isVisible)
        assertFalse(horse.isVisible)
        // repeat=-1 marks the loop sound as playing without end.
        assertTrue(run.hiddenAtLine.keys.any { it.startsWith("Sound: play village/cart_loop.ogg") && it.endsWith("repeat=-1") })
        assertTrue(run.runUntil("horse: horse ends", 60, horse))
        // It went out beyond the side ahead (where the cart was left); the cart is gone, and the
        // horse and grandpa go back to their days.
        assertTrue(cart.worldX.toString(), cart.beyond(direction) > 0f)
        assertTrue(cart.isDisposed)
        assertEquals("horse_wander starts", run.scripts("horse").last { it.startsWith("horse_wander") })
        assertEquals("grandpa_wander starts", run.scripts("grandpa").last { it.startsWith("grandpa_wander") })
    }

    @Test
    fun theTestCowActionMoosWithTheSoundOfItsMooClip() {
        val run = VillageRun("#test_cow")
        val cow = run.arena.cow
        assertTrue(run.runUntil("Sound: play core/moo-", 20, cow))
        // The sound comes on the clip's "snd" event: one of three for the short moo, moo-02 for
        // the big one.
        val sound = run.hiddenAtLine.keys.single { it.startsWith("Sound: play core/moo-") }.substringAfter("core/").substringBefore(",")
        val moo = run.clips.last()
        // && binds tighter than ||, so each clip is paired with its own sounds.
        assertTrue("$moo $sound", moo == "idle/moo_1" && sound in listOf("moo-01", "moo-03", "moo-04") || moo == "idle/moo_2_big" && sound == "moo-02")
        assertTrue(cow.isVisible)
        assertTrue(cow.trackAnims[2], cow.trackAnims[2].matches(Regex("tracks/tail_[1-8]")))
    }

    @Test
    fun theCowActionStartsItsWanderAfresh() {
        val run = VillageRun("cow")
        val cow = run.arena.cow
        run.runUntil("never", 2, cow)
        assertEquals(listOf("cow_wander starts", "cow_wander cancelled", "cow_wander starts"), run.scripts("cow").filter { it.startsWith("cow_wander") })
        assertTrue(cow.script is CowWander)
    }
}
