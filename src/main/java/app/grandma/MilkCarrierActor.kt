/*
 * Gives an abstract actor the behaviour for carrying. Blending is skipped out of the second
 * home-out clip and out of the two carry hand tracks. The walk end clips map to carry hand tracks,
 * and a rotation track is returned for milk end and home-out walks. Its own CarryScript track
 * controller attaches a listener to the second home-out clip on track 0, which clears the human's
 * flipX.
 */
package app.grandma

import app.scene.SceneNames
import app.script.ScriptSpineActor
import app.script.TrackController
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import village.action.ActorUtil

abstract class MilkCarrierActor(id: String) : ActorUtil(id) {
    /**
     * One controller is created per actor and returned from getTrackController.
     */
    private val carryTracks: CarryScript = CarryScript(this)

    /**
     * Returns 0 when the current clip is homeOutIds[1], hand_carry_right or hand_carry_left; every
     * other pair uses the inherited blend.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == SceneNames.INSTANCE.homeOutIds[1]) {
            return 0.0f
        }
        if (cur != "tracks/hand/home_out/hand_carry_right") {
            if (cur != "tracks/hand/home_out/hand_carry_left") {
                return super.getBlendDuration(cur, next)
            }
            return 0.0f
        }
        return 0.0f
    }

    override fun getTrackController(): CarryScript {
        return carryTracks
    }

    open fun getWalkAnimTime(index: Int, name: String): Float {
        // "walk/start" uses a fixed time of 0.75; other walk animations take their clip's length.
        if (name == "walk/start") {
            return 0.75f
        }
        return human.getAnimDuration(name)
    }

    override fun handAnimFor(baseAnim: String): String {
        if (baseAnim == "walk/end_left") {
            return "tracks/hand/end/hand_carry_left"
        }
        if (baseAnim == "walk/end_right") {
            return "tracks/hand/end/hand_carry_right"
        }
        return super.handAnimFor(baseAnim)
    }

    /**
     * Returns "rotation/0" only when rotate is true and the walk clip either starts with
     * "milk/end" or is a home-out id; otherwise it returns null.
     */
    open fun getWalkTrack(walkAnim: String, rotate: Boolean): String? {
        if (walkAnim.startsWith("milk/end") && rotate) {
            return "rotation/0"
        }
        if (SceneNames.INSTANCE.homeOutIds.contains(walkAnim)) {
            if (rotate) {
                return "rotation/0"
            }
            return null
        }
        return null
    }

    @get:JvmName("grandmaOf")
    public val grandma: Grandma
        get() {
            // The cast with as throws ClassCastException when the actor is not a Grandma.
            val actor = getActor()
            return actor as Grandma
        }

    fun getGrandma(): Grandma = grandma

    public inner class CarryScript(script: ScriptSpineActor) : TrackController(script) {
        /**
         * Event type 2 always clears flipX. Type 5 clears it only for the event named "flip", and
         * every other type is ignored.
         */
        private fun handleCarryEvent(owner: MilkCarrierActor, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            if (type != 2) {
                if (type != 5) return
                if (eventName != "flip") return
                owner.human.setFlipX(false)
                return
            } else {
                owner.human.setFlipX(false)
                return
            }
        }

        override fun setAnimation(track: Int, data: AnimParams): SpineTrackEntry {
            val entry: SpineTrackEntry = super.setAnimation(track, data)
            // Only track 0 playing homeOutIds[1] gets the listener; all other entries are returned
            // untouched.
            if (track == 0 && data.name == SceneNames.INSTANCE.homeOutIds[1] && entry != null) {
                entry.listener = { state, type, trackEntry, eventName -> handleCarryEvent(this@MilkCarrierActor, state, type, trackEntry, eventName) }
            }
            return entry
        }
    }
}
