/*
 * Grandpa scene that, chosen by a variant index, queues one action. think() sets the actor hidden
 * near nav node 2 and builds the queue in one of two ways. Walking variants travel a nav path to a
 * cell, run the action, walk back, then idle and face a direction. Door variants switch the skin
 * and run a MiniSceneAction, which plays the body and door animations together, waits for track 0
 * to finish, and then puts the actor back hidden at node 2. feedChickenPending is shared by
 * FeedChickenAction's start and onTick, so the peck fires once per started instance.
 */
package app.grandpa

import math.Geometry
import geometry.MutableVector2
import math.Color
import geom.Vector2
import graphics.ColorBlend
import color.ColorTransform
import landscapecontext.LandscapeColor
import app.nav.MovePath
import app.script.Constants
import graphics.Easing
import kotlin.random.Random
import animation.transition.ActorMove
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import animation.transition.TransitionFactory

/**
 * variant indexes the six-entry actionClasses array in think(), so it must be 0 to 5.
 */
class GrandpaSingleActionScene(private val variant: Int) : GrandpaActivity("grandpa_single_action") {
    /**
     * Each registered class maps to a lambda that builds a fresh instance, and think() creates the
     * queued action through it by class.
     */
    private val actionFactory = TransitionFactory()

    // Animations that are played facing the viewer instead of walking
    private val specialWalkAnims = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle",
    )
    /**
     * Set again on every FeedChickenAction start and cleared after the first peck, so each
     * instance pecks at most once.
     */
    private var feedChickenPending = true

    init {
        actionFactory.register(ShakeFistAction::class) { _ -> ShakeFistAction() }
        actionFactory.register(FeedChickenAction::class) { _ -> FeedChickenAction() }
        actionFactory.register(GoOutWithGunAction::class) { _ -> GoOutWithGunAction() }
        actionFactory.register(PeepOutAction::class) { _ -> PeepOutAction() }
        actionFactory.register(PeepOutCandleAction::class) { _ -> PeepOutCandleAction() }
    }

    /**
     * The four door mini scenes start with no blend. feed_chicken is not in this list, so it keeps
     * the parent's duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float =
        when (next) {
            "mini_scene/shake_ones_fist",
            "mini_scene/go_out_with_a_gun",
            "mini_scene/peep_out",
            "mini_scene/peep_out_candle",
            -> 0.0f

            else ->
                super.getBlendDuration(cur, next)
        }

    /**
     * Variants 0 and 3 (ShakeFistAction and GoOutWithGunAction) wait 0.1 before starting, and all
     * others start at once.
     */
    override fun getStartDelay(): Float = if (this.variant == 0 || this.variant == 3) 0.1f else 0.0f

    /**
     * Any anim listed in specialWalkAnims becomes "rotation/0", and every other walk anim goes to
     * the parent's choice.
     */
    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? =
        if (this.specialWalkAnims.any { it == walkAnim }) {
            "rotation/0"
        } else {
            super.resolveWalkAnim(walkAnim, forward)
        }

    override fun onActivate() {
    }

    /**
     * The actor starts hidden, 2.0 in z past node 2, while the queue is built.
     */
    override fun think() {
        val node = this.nav.getNode(2)
        val startPosition = node.position
        this.navigation.setWorldX(startPosition.data[0])
        this.navigation.setWorldZ(startPosition.data[1] + 2.0f)
        this.navigation.setVisible(false)

        // FeedChickenAction sits at both index 1 and index 2, so variants 1 and 2 behave the same.
        val actionClasses = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class,
        )
        // Door mini scenes are played in place; other actions walk to a spot and back
        val atDoor = listOf(ShakeFistAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class).contains(actionClasses[this.variant])

        // Only variants 1 and 2 take this walking branch.
        if (!atDoor) {
            // The random cell is drawn even for FeedChickenAction, which always overrides it with
            // cell 20.
            val randomCell = listOf(9, 0, 1, 3).random(Random)
            val cellIndex = if (actionClasses[this.variant] == FeedChickenAction::class) 20 else randomCell
            // The path runs from the nav point nearest the actor's current world position to the
            // target cell.
            val path = this.nav.findNodes(MovePath.findNearestPoint(this.nav, this.worldPosition), cellIndex)
            prepareWalk()
            // Starts at index 1 because path[0] is the nearest point the actor already stands on.
            // With a path of size 4 it moves to entries 1, 2 and 3.
            for (i in 1..<path.size) {
                this.add(ActorMove(path[i], ActorMove.MoveMode.MOVE))
            }
            this.add(this.actionFactory.create(actionClasses[this.variant]))
            // FeedChickenAction ends up queued twice here, once from the factory and once
            // directly, and each instance resets feedChickenPending on start.
            if (actionClasses[this.variant] == FeedChickenAction::class) {
                this.add(FeedChickenAction())
            }
            // Walks back from the next-to-last entry to entry 0. For size 4 that is entries 2, 1
            // and 0. A path of size 1 adds no moves either way.
            for (i in path.size - 2 downTo 0) {
                this.add(ActorMove(path[i], ActorMove.MoveMode.MOVE))
            }
            this.add(IdleAction())
            val directionAction = this.createDirectionAction()
            this.add(directionAction)
        } else {
            // Door variants set the "naked_flowers" skin and queue only the mini scene, with no
            // walking.
            this.grandpa.setSkin("naked_flowers")
            this.add(this.actionFactory.create(actionClasses[this.variant]))
        }
        // EndAction is queued last in both branches.
        this.add(EndAction())
    }

    /**
     * animName drives track 0 of the actor, and doorName is passed to the arena door controller,
     * so both start in the same start() call.
     */
    abstract inner class MiniSceneAction(private val animName: String, private val doorName: String) : Transition() {
        override fun start() {
            val startCell = this@GrandpaSingleActionScene.nav.getNode(2)
            val startPosition = startCell.position
            // The actor is placed 100 to the left of node 2, at y -25, and turned to direction 2
            // before it is shown.
            this@GrandpaSingleActionScene.navigation.setWorldX(startPosition.data[0] - 100.0f)
            this@GrandpaSingleActionScene.navigation.setWorldY(-25.0f)
            this@GrandpaSingleActionScene.navigation.setWorldZ(startPosition.data[1] + 2.0f)
            this@GrandpaSingleActionScene.setDirection(2)
            this@GrandpaSingleActionScene.navigation.setVisible(true)
            // The pseudo depth is set one above the house's value from Constants.
            this@GrandpaSingleActionScene.navigation.setPseudoZ(Constants.housePseudoZ() + 1.0f)

            // Track 0's recorded anim name is cleared before the non-looping animName is set on
            // it.
            this@GrandpaSingleActionScene.actor.trackAnims[0] = ""
            this@GrandpaSingleActionScene.trackController.setAnimation(0, this.animName, false)
            // The named door animation is played first, followed by "idle" with true as the extra
            // flag, both at the scene's timeScale.
            this@GrandpaSingleActionScene.arena.doorController.playAnimation(this.doorName, this@GrandpaSingleActionScene.timeScale)
            this@GrandpaSingleActionScene.arena.doorController.playAnimation("idle", this@GrandpaSingleActionScene.timeScale, true)

            // The velocity is set to zero on x and z; y is left unchanged.
            val velocity = this@GrandpaSingleActionScene.scriptQueue.velocity
            val zero = Vector2(0.0f)
            // zero's two components are copied into velocity indices 0 and 2.
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
        }

        /**
         * Returns early each tick while track 0 is still playing. A null entry counts as finished,
         * so the reset runs at once.
         */
        override fun onTick(deltaTime: Float) {
            val trackEntry = this@GrandpaSingleActionScene.actor.tracks[0]
            if (trackEntry != null && !trackEntry.isComplete) {
                return
            }

            // The actor returns hidden to node 2 at y 0, without the 2.0 z offset or the -100 x
            // shift used in start().
            val startCell = this@GrandpaSingleActionScene.nav.getNode(2)
            val startPosition = startCell.position
            this@GrandpaSingleActionScene.navigation.setWorldX(startPosition.data[0])
            this@GrandpaSingleActionScene.navigation.setWorldY(0.0f)
            this@GrandpaSingleActionScene.navigation.setWorldZ(startPosition.data[1])
            this@GrandpaSingleActionScene.navigation.setVisible(false)
            finish()
        }
    }

    inner class ShakeFistAction : MiniSceneAction("mini_scene/shake_ones_fist", "shake one's fist") {
        override fun describe(): String = "fist"
    }

    inner class FeedChickenAction : Transition() {
        override fun describe(): String = "feedChicken"

        override fun start() {
            this@GrandpaSingleActionScene.feedChickenPending = true
            this@GrandpaSingleActionScene.trackController.setAnimation(0, "feed_chicken", false)
        }

        override fun onTick(deltaTime: Float) {
            val trackEntry = this@GrandpaSingleActionScene.actor.tracks[0]
            // Pecks once the track passes 15% of its length. A 2-second animation, for example,
            // triggers at 0.3 seconds.
            if (this@GrandpaSingleActionScene.feedChickenPending && trackEntry != null && trackEntry.trackTime / trackEntry.trackDuration > 0.15f) {
                this@GrandpaSingleActionScene.arena.chickenFlock.peckAt(25)
                this@GrandpaSingleActionScene.feedChickenPending = false
            }
            // The wait for track 0 and the finish are left to simpleStateUpdateWaitTrack on every
            // tick.
            this.simpleStateUpdateWaitTrack(0, deltaTime)
        }
    }

    inner class GoOutWithGunAction : MiniSceneAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        override fun describe(): String = "gun"
    }

    inner class PeepOutAction : MiniSceneAction("mini_scene/peep_out", "peep_out") {
        override fun describe(): String = "peepOut"
    }

    inner class PeepOutCandleAction : MiniSceneAction("mini_scene/peep_out_candle", "peep_out_candle") {
        override fun describe(): String = "peepOutCandle"

        /**
         * Replaces the base onTick so the candle lighting can be driven every frame until the
         * track ends.
         */
        override fun onTick(deltaTime: Float) {
            val trackEntry = this@GrandpaSingleActionScene.actor.tracks[0]
            if (trackEntry == null) {
                this.finish()
                return
            }

            if (trackEntry.isComplete) {
                val startCell = this@GrandpaSingleActionScene.nav.getNode(2)
                val startPosition = startCell.position
                this@GrandpaSingleActionScene.navigation.setWorldX(startPosition.data[0])
                this@GrandpaSingleActionScene.navigation.setWorldY(0.0f)
                this@GrandpaSingleActionScene.navigation.setWorldZ(startPosition.data[1])
                this@GrandpaSingleActionScene.navigation.setVisible(false)
                // updateColorTransform runs before finish, after the last candle tint has been
                // applied.
                this@GrandpaSingleActionScene.actor.updateColorTransform()
                this.finish()
                return
            }

            // Flickering candle light that fades in and out with the animation
            val normalizedTime = trackEntry.trackTime / trackEntry.trackDuration
            val candleColorScaleRed = 1.0f
            val candleColorScaleGreen = 0.6f
            val candleColorScaleBlue = 0.1f
            // One smoothStep covers the opening 0 to 0.118 of the track and the other the closing
            // 0.895 to 1.0. Their product gates the flicker.
            val fadeInOutAlpha = Geometry.smoothStep(normalizedTime, 0.0f, 0.11818182f) * Geometry.smoothStep(normalizedTime, 1.0f, 0.8954545f)
            val alpha = fadeInOutAlpha *
                Easing.flicker(this@GrandpaSingleActionScene.elapsedSeconds, 30.0f, 0.25f)
            val candleColor = Color(candleColorScaleRed, candleColorScaleGreen, candleColorScaleBlue, alpha)

            // The weight from the context light intensity later mixes the candle-lit result with
            // the earlier copy of the transform.
            val sunlight = Easing.blendWeight(this@GrandpaSingleActionScene.context.state.lightIntensity)
            val landscapeColorTransform = this@GrandpaSingleActionScene.spineObject.requestColorTransform()
            // The copy is taken before LandscapeColor.apply overwrites landscapeColorTransform,
            // so it keeps the earlier transform for the sunlight mix below.
            val landscapeColor = ColorTransform.fromTransform(landscapeColorTransform)
            LandscapeColor.apply(
                this@GrandpaSingleActionScene.context,
                landscapeColorTransform,
                this@GrandpaSingleActionScene.navigation.distanceMeters,
                "light",
            )

            // The candle color is premultiplied by its alpha and then halved. At alpha 0.8, for
            // example, (1, 0.6, 0.1) becomes (0.4, 0.24, 0.04), which is used with alpha 1.
            val halfIntensity = 0.5f
            val candleDeviceColor =
                MutableVector2(candleColor.rgba[0], candleColor.rgba[1], candleColor.rgba[2])
            val candleAlpha = candleColor.rgba[3]
            val premultipliedColor = MutableVector2(
                candleDeviceColor.data[0] * candleAlpha,
                candleDeviceColor.data[1] * candleAlpha,
                candleDeviceColor.data[2] * candleAlpha,
            )
            val halfColor = MutableVector2(
                premultipliedColor.data[0] * halfIntensity,
                premultipliedColor.data[1] * halfIntensity,
                premultipliedColor.data[2] * halfIntensity,
            )
            val additiveColor = Color(halfColor, 1.0f)

            // The additive candle color tints the landscape-lit transform, and the result is then
            // mixed with the earlier copy by the sunlight weight.
            val spineColor = ColorBlend.tint(landscapeColorTransform, additiveColor)
            val finalColor = ColorBlend.mix(spineColor, landscapeColor, sunlight)
            this@GrandpaSingleActionScene.spineObject.setColorTransform(finalColor)

            // The body transform is applied before the three slot overrides below.
            this@GrandpaSingleActionScene.spineObject.applyColorTransform()

            // The candle and flame slots use a flat 1.75 scale at the candle alpha, over the
            // landscape-lit transform.
            this@GrandpaSingleActionScene.spineObject.setSlotColorTransform(
                "candle",
                ColorBlend.tint(landscapeColorTransform, Color(MutableVector2(1.75f), candleColor.rgba[3])),
                true,
            )
            this@GrandpaSingleActionScene.spineObject.setSlotColorTransform(
                "flame",
                ColorBlend.tint(landscapeColorTransform, Color(MutableVector2(1.75f), candleColor.rgba[3])),
                true,
            )

            // The glare uses the candle color scaled by 1.75, giving (1.75, 1.05, 0.175), at 60%
            // of the candle alpha.
            val glareAlpha = 0.6f * candleColor.rgba[3]
            this@GrandpaSingleActionScene.spineObject.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorBlend.tint(
                    landscapeColorTransform,
                    Color(MutableVector2(candleColor.rgba[0] * 1.75f, candleColor.rgba[1] * 1.75f, candleColor.rgba[2] * 1.75f), glareAlpha),
                ),
                true,
            )
        }
    }

    companion object {
    }
}
