package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import geom.Vector2
import text.IndexedNames
import util.RandomUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor

class GrandpaWell : GrandpaActivity("grandpa_well") {

    private val well: SpineActor
        get() = arena.container.getChildByName("well_spn") as SpineActor

    override fun onInit() {
        human.stepSignal.add(::onStepStart)
    }

    /**
     * Maps the step sample to a bucket sound index: 0 and 1 give index 0, 2 gives index 1, so
     * sample must stay within 0..BUCKET_SOUNDS size.
     */
    private fun onStepStart(sample: Int) {
        // Steps 0 and 1 both use the first bucket sound
        val index = if (sample != 0) {
            (sample - 1)
        } else {
            0
        }
        val fileName: String = BUCKET_SOUNDS.get(index) + ".ogg"
        soundHelper.loadSound(fileName, volume = 0.1f)
    }

    private fun getWalkScale(name: String, progress: Float): Float {
        if ((name.startsWith("well/") && name.contains("walk"))) {
            // The progress argument is ignored; well walk clips scale by the actor's own base
            // speed and speed factor.
            return actor.getBaseSpeed() * actor.getSpeedFactor()
        }
        // NaN tells the speed config that this animation has no well-specific scale.
        return Float.NaN
    }

    /**
     * Only index 1 is accepted; direction is set to 1 before the check, even when it then
     * throws.
     */
    override fun homeOutTransition(index: Int): Pair<String, String> {
        direction = 1
        if (index != 1) {
            throw IllegalArgumentException("Failed requirement.")
        }
        return Pair("well/home_out", "open_home_out")
    }

    /**
     * Leaving home cuts in with no blend, while the 45-degree home entry blends over a quarter
     * second.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (next.contains("home_out")) {
            return 0f
        }
        if (next.contains("home_in_45")) {
            return 0.25f
        }
        return super.getBlendDuration(cur, next)
    }

    /**
     * Going forward, angles under 20 pick the empty bucket on direction 1 and the full bucket
     * otherwise; other walk names defer to the base class.
     */
    override fun getAnimationName(angleDeg: Float, forward: Boolean): String? {
        if (actor.getWalkName() != "walk") {
            return super.getAnimationName(angleDeg, forward)
        }
        if (forward) {
            return if (angleDeg < 20) {
                if (direction == 1) "well/walk_empty_bucket" else "well/walk_full_bucket"
            } else "well/diagonal_walk_45"
        }
        if (angleDeg < 20) {
            return "well/walk_empty_bucket"
        }
        return "well/diagonal_walk_from_45"
    }

    override fun onStart() {
        // Walk speed starts at zero so motion comes only from the speed config callback.
        setSpeed(0f)
        actor.setSpeedConfig { name: String, progress: Float ->
            this.getWalkScale(name, progress)
        }
        // Flag 1 marks that the well was already visited: later runs spawn at 33, the first run
        // waits 33 with a blocking, instant delay instead.
        if (hasFlag(1)) {
            direction = 1
            spawn(33)
        } else {
            setStage(1)
            // He comes out with the empty bucket and walks to the well; the instant route then
            // puts him at its spot.
            prepareWalk()
            add(ActorMove(33, ActorMove.MoveMode.MOVE))
            val delay = DelayAction(33)
            delay.setInstant(true)
            add(delay)
        }
        add(TakeWaterAction())
        add(DelayAction(2))
        add(IdleAction())
        val homeIn = GrandpaActor.HomeInTask(grandpa)
        homeIn.setAnimPair(Pair("well/home_in_45", "open_home_in_well"))
        add(homeIn)
        add(EndAction())
        // The step listener from onInit is registered again here, once only.
        human.stepSignal.addOnce(::onStepStart)
    }

    inner class TakeWaterAction : Transition() {
        private val actionName: String = "takeWater"

        public override fun start() {
            var entry = trackController.setAnimation(0, "well/take_water2", false)
            checkNotNull(entry)
            entry.setListener { state, eventType, trackEntry, eventName ->
                this.handleEvent(state, eventType, trackEntry, eventName)
            }
            // The well animation starts together with the take-water track; onTick keeps its time
            // matched to that track.
            well.getSpine().setAnimation(0, "animation2", false, false)
            // Stop the horizontal motion: x and z of the velocity take the zero vector
            val velocity = scriptQueue.getVelocity()
            val zero = Vector2(0f)
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
        }

        private fun handleEvent(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            eventName: String
        ) {
            // Only named events (type 5, EVENT) play sounds; other event types are ignored.
            if (eventType == SpineTrackEntry.EVENT) {
                when (eventName) {
                    "rotate_well_handle" -> soundHelper.loadSound("well_rotate.ogg")
                    "pour_water" -> soundHelper.loadSound("well_fill.ogg", volume = 0.5f)
                    "put_buckets" -> soundHelper.loadSound(
                        RandomUtil.pick(BUCKET_SOUNDS) + ".ogg",
                        volume = 0.2f
                    )
                }
            }
        }

        public override fun describe(): String {
            return actionName
        }

        public override fun onTick(deltaTime: Float) {
            val entry = actor.getTracks().get(0)
            val current = well.getSpine().getState().getCurrent(0)
            // Syncing needs both tracks present; a missing actor track also ends the action.
            if (!(entry == null || current == null)) {
                current.setTrackTime(entry.getTrackTime())
            }
            if (entry == null || entry.isComplete()) {
                finish()
            }
        }
    }


    companion object {
        /**
         * Names made from the well_bucket_ prefix, with the count and start given as 2 and 1.
         */
        private val BUCKET_SOUNDS = IndexedNames.generate("well_bucket_", 2, 1)
    }
}
