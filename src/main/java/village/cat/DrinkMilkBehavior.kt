/*
 * Lets the cat drink from the arena's milk bowl, one loop after another. On appearing, it sets the
 * cat's height from nav node 2 plus the bowl offset, clears the drinking flag and stamps the bowl
 * time. When idle, it claims the bowl and plays the start animation; with no milk it plays start,
 * end and a look instead. Each think ends the script when there is no milk or the amount is used
 * up. Otherwise it plays a random drinking loop, and every loop except index 1 drains the bowl
 * while it plays.
 */
package village.cat

import animation.transition.EndAction
import animation.transition.IdleTask
import app.script.MilkState
import rs.lib.mp.spine.SpineTrackEntry
import text.IndexedNames
import time.Clock
import util.DebugFlags
import kotlin.random.Random

class DrinkMilkBehavior : CatActorBase() {
    /**
     * Divisor for draining, so one full draining loop lowers amount by 1/10.
     */
    private val milkCapacity = 10

    init {
        // The cat drinks loop after loop until the bowl is empty (or there is none).
        setRepeating(true)
    }

    private val milkState: MilkState
        get() = arena.milkBowl

    override fun onThinkStart() {
        if (!milkState.hasMilk()) {
            add(EndAction())
            return
        }

        // Milk is reported but the amount is at or below zero, so the closing animation plays
        // before the script ends.
        if (milkState.amount <= 0) {
            addPlayAnimation("scene/drink_milk/end" )
            add(EndAction())
            return
        }

        // Picks an index from 0 to size - 1. Index 1 is the one loop that does not drain.
        val i = Random.Default.nextInt(
            drinkAnimations.size
        )
        add(
            MilkTrackAction(
                drinkAnimations[i],
                i != 1
            )
        )
    }

    override fun onAppear() {
        actor.worldZ = this.nav.getNode(2).position.data[1] + MilkState.baseOffset()
        milkState.isDrinking = false
        cat.lastMilkBowlTime = Clock.now()
    }

    override fun onIdle() {
        // Throws IllegalStateException if the bowl is already marked as drinking. onAppear clears
        // the flag first.
        check(!milkState.isDrinking)
        milkState.isDrinking = true
        actor.worldZ = this.nav.getNode(2).position.data[1] + MilkState.baseOffset()
        spineObject.getState().setEmptyAnimations(0f)
        if (!milkState.hasMilk()) {
            addPlayAnimation("scene/drink_milk/start" )
            addPlayAnimation("scene/drink_milk/end")
            addPlayAnimation(
                if (Random.Default.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around"
            )
            return
        }

        addPlayAnimation("scene/drink_milk/start")
    }

    inner class MilkTrackAction(name: String, private val drains: Boolean) : IdleTask(name) {
        override fun onTick(dt: Float) {
            super.onTick(dt)
            if (drains) {
                // Throws if track 0 holds nothing.
                val track: SpineTrackEntry = checkNotNull(stage.actor.tracks[0])
                // With a timeScale of 1 and a tick a tenth of the track's duration long,
                // trackFraction is 0.1 and amount drops by 0.01.
                val trackFraction = dt * DebugFlags.timeScale / track.getTrackDuration()
                milkState.amount = milkState.amount - trackFraction / this@DrinkMilkBehavior.milkCapacity
            }
        }
    }

    companion object {
        private val drinkAnimations = IndexedNames.generate("scene/drink_milk/loop", 3, 1)
    }
}
