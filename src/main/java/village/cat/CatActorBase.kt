/*
 * Base for the cat's walk scripts. It sets the script queue speed to 2 and chooses short blends
 * between walking, running and idle animations, with hard cuts after two scene endings. On entry
 * it gives each cat a random horizontal scale. Each update it logs a warning when the cat strays
 * far along x.
 */
package village.cat

import animation.transition.Transition
import app.animal.AnimalPose
import app.animal.WalkScript
import log.Log
import kotlin.math.abs
import kotlin.math.exp
import kotlin.random.Random

abstract class CatActorBase : WalkScript("cat") {
    private var settleTimer = 0f
    private var baseWorldZ = 0f

    val cat: Cat
        get() = actor as Cat

    init {
        scriptQueue.setSpeed(2f)
    }

    /**
     * Checks run top to bottom and the first match wins, so "walk/0" to "walk/turn" blends over
     * 0.1 and "idle/x" to "walk/start" over 0.3. Pairs not listed fall through to the base
     * durations.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        }
        if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        }
        // Any animation that follows these two scene endings cuts in with no blend, whatever comes
        // next.
        if (cur == "scene/grandma_pet/end") {
            return 0f
        }
        if (cur == "grandpa/fisher/fishing_busted") {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    // The pair scenes' names for the cat's steps: a pose to take, a step to wait in.

    fun setPose(pose: AnimalPose) {
        playPose(pose)
    }

    fun enterActivity(transition: Transition) {
        add(transition)
    }

    /**
     * In a scene's activity the cat's script thinks again while it plans nothing (it waits there for
     * its partner), as the humans' scene scripts do.
     */
    override fun shouldRepeat(): Boolean = super.shouldRepeat() || cat.currentActivity != null

    override fun onFinish() {
        super.onFinish()
        // Fires the spine object's post-update signal once more, after the base finish steps have
        // run.
        spineObject.onPostUpdate.dispatch()
    }

    override fun onEnter() {
        super.onEnter()
        // nextFloat is in [0, 1), so the scale falls in [0.9, 1.1); a draw of 0.5 gives 1.0.
        actor.scaleX = Random.Default.nextFloat() * 0.2f + 0.9f
    }

    override fun onUpdate(dt: Long) {
        val max = 2000f
        super.onUpdate(dt)
        // dt is in milliseconds, so 16 becomes 0.016 seconds.
        val sec = dt * 0.001f
        // Only logs the position. The cat is not moved back within the 2000 limit.
        if (abs(actor.worldX) > max) {
            Log.put("cat.worldX", actor.worldX)
            Log.warn("Cat.x more than expected")
        }
        if (settleTimer > 0) {
            settleTimer -= sec
            actor.worldZ =
                baseWorldZ + (actor.worldZ - baseWorldZ) * exp(-sec * 2f)
        }
    }

    companion object {

    }
}
