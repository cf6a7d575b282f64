/*
 * Runs grandpa's kite scene: a textured diamond kite, a main rope from his left-hand bone to the
 * kite's lower tip, and two loose tail ropes hanging from that tip, all added as child actors of
 * grandpa. onInit builds these actors hidden and loads their textures. onEnter queues ShowKite and
 * then Unroll, which calls attachRopes to create the physics shapes and joints and grows the
 * joints to full length. While isLaunched is set, onUpdate applies wind, pins the rope to the hand
 * and applies torque to the kite; otherwise it parks the kite on the center_obj bone. Past 18
 * elapsed seconds, onThinkStart queues RollUp, which shrinks the joints, detaches the ropes and
 * eases the kite back before grandpa heads home.
 */
package app.grandpa

import animation.transition.DelayTask
import village.action.ActorUtil
import color.ColorTransformUtil
import common.MathUtil
import geom.Vector2
import physics.Physics
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask
import animation.transition.EndAction
import animation.transition.DelayAction
import animation.transition.SetModeCommand
import script.SimpleScript
import animation.transition.IdleAction
import common.DirectionUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GrandpaKite : GrandpaActivity("grandpa_kite") {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True between attachRopes and detachRopes; onUpdate and RollUp use it to choose between
     * physics-driven and bone-driven kite placement.
     */
    private var isLaunched = false
    /**
     * Shared progress clock for Unroll and RollUp; each resets it in doStart and adds the tick
     * delta to it.
     */
    private var phaseTime = 0f
    /**
     * Every actor created in onInit, kept so onDispose can dispose them and onUpdate can copy
     * grandpa's color transform onto them.
     */
    private val actors = mutableListOf<LandscapeActor>()
    /**
     * Joint ids returned by addRopeShape for all three ropes, so setJointLengthFactor can scale
     * them together.
     */
    private val jointIds = mutableListOf<Long>()

    /**
     * Returns at once if already launched, so a second Unroll cannot add duplicate shapes and
     * joints.
     */
    private fun attachRopes() {
        if (isLaunched) {
            return
        }
        isLaunched = true
        val kiteShape = kiteActor.content as Convex
        kiteActor.addConvexShape(3.0f, 0.5f, 1.0f, 0.3f, -1.2f, -25.0f)
        val handPosition = actor.getWorldBonePosition("object_l")
        // The anchor is the kite's bottom tip, local (0, 60), rotated by the kite's current angle
        // converted to degrees and offset by the kite's world position.
        val kiteAnchor = kiteActor.worldPositionXY.plus(kiteShape.getPoints()[2].rotate(Math.toDegrees(kiteActor.rotation.toDouble()).toFloat()))
        val rope = ropeActor.content as Path
        // Lay the rope out straight from the hand to the kite
        for (i in 0 until 15) {
            // Point 0 lands on the hand and point 14 on the anchor; with the hand at (0, 0) and
            // the anchor at (140, -280), point 7 is (70, -140).
            rope.getPoints()[i] = handPosition.plus(kiteAnchor.minus(handPosition).times(i / 14.0f))
        }
        ropeActor.isVisible = true
        // The rope's rest length is its current straight-line length, so the rope starts out taut.
        jointIds.addAll(ropeActor.addRopeShape(rope.getLength(), 0.1f, Vector2(0.0f, 10.0f), 0.0f, true, true))
        // Rope point 14, the end at the kite, is joined to the kite's bottom tip.
        kiteActor.addJointBall(ropeActor, 0, 14, kiteShape.getPoints()[2], Vector2(0.0f, 0.0f))

        (freeRopeActor1.content as Path).getPoints().fill(kiteAnchor)
        freeRopeActor1.isVisible = true
        // Each tail is given twice the main rope's length and is joined to the tip by its point 0.
        jointIds.addAll(freeRopeActor1.addRopeShape(rope.getLength() * 2.0f, 0.1f, Vector2(0.0f, 18.0f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.getPoints()[2], Vector2(0.0f))

        (freeRopeActor2.content as Path).getPoints().fill(kiteAnchor)
        freeRopeActor2.isVisible = true
        jointIds.addAll(freeRopeActor2.addRopeShape(rope.getLength() * 2.0f, 0.1f, Vector2(0.0f, 12.0f), 1.3f, true))
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.getPoints()[2], Vector2(0.0f))
    }

    /**
     * Clears the joint ids first, so setJointLengthFactor calls from RollUp after this point act
     * on nothing. The kite itself stays visible.
     */
    private fun detachRopes() {
        jointIds.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.isVisible = false
        freeRopeActor2.isVisible = false
        freeRopeActor1.isVisible = false
        ropeActor.isVisible = false
        isLaunched = false
    }

    /**
     * Applies the same factor to every stored joint; 0 is used for fully collapsed and 1 for full
     * length.
     */
    private fun setJointLengthFactor(factor: Float) {
        val world = Physics.engine.world
        for (id in jointIds) {
            world.setJointLengthFactor(id, factor)
        }
    }

    override fun onThinkStart() {
        // After 18 elapsed seconds the wind-down sequence is queued instead of another
        // run-and-wait cycle.
        if (elapsedSeconds > 18.0f) {
            runScript(SetModeCommand("walk"))
            runScript(DelayAction(2))
            runScript(RollUp())
            runScript(IdleAction())
            runScript(GrandpaActor.HomeInTask(grandpa))
            runScript(EndAction())
            return
        }
        runScript(SetModeCommand("run"))
        runScript(DelayAction(9))
        runScript(DelayAction(3))
    }

    override fun onInit() {
        super.onInit()
        // Diamond with its top at y -33, its side corners at y 0 and its bottom tip at y 60, so
        // point 2 is the tip that the ropes attach to.
        val kitePoints = arrayOf(
            Vector2(0.0f, -33.0f), Vector2(22.0f, 0.0f), Vector2(0.0f, 60.0f),
            Vector2(-22.0f, 0.0f)
        )
        val kiteShape = Convex()
        kiteShape.color = 16777215
        kiteShape.setPoints(kitePoints)
        // The side corners sit 33 of the 93 units down the kite, which gives v = 33 / 93 =
        // 0.3548387.
        kiteShape.setUvs(
            arrayOf(
                Vector2(0.5f, 0.0f), Vector2(1.0f, 0.3548387f), Vector2(0.5f, 1.0f),
                Vector2(0.0f, 0.3548387f)
            )
        )
        kiteActor = LandscapeActor(landscapeView, kiteShape)
        actor.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.isVisible = false
        kiteActor.coordinateSpace = 1
        kiteActor.worldX = actor.worldX
        // Subtracting the tip's y of 60 gives -360, which puts the bottom tip at y -300.
        kiteActor.worldY = -300.0f - kiteShape.getPoints()[2].toFloatArray()[1]
        kiteActor.worldZ = actor.worldZ
        kiteActor.rotation = 0.0f

        // These rope positions are only a starting layout; attachRopes overwrites them with a line
        // from hand to kite.
        val ropePoints = ArrayList<Vector2>()
        for (i in 0 until 15) {
            val x = actor.worldX
            val y = actor.worldY - 50.0f - i * 20.0f
            ropePoints.add(Vector2(x, y))
        }
        val rope = Path(landscapeView.renderer, actorContainer)
        rope.color = 16777215
        rope.setThickness(1.0f)
        rope.setSegmentCount(4)
        rope.setPoints(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(landscapeView, rope)
        actor.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.isVisible = false
        ropeActor.coordinateSpace = 1
        ropeActor.worldX = 0.0f
        ropeActor.worldY = 0.0f
        ropeActor.worldZ = actor.worldZ

        val freeRopePoints1 = ArrayList<Vector2>()
        for (i in 0 until 8) {
            val x = kiteActor.worldX + kiteShape.getPoints()[2].toFloatArray()[0]
            // The first tail steps 36 units per point, spanning 7 × 36 = 252 units; the second
            // steps 24, spanning 168.
            val y = kiteActor.worldY + kiteShape.getPoints()[2].toFloatArray()[1] + i * 36.0f
            freeRopePoints1.add(Vector2(x, y))
        }
        val freeRope1 = Path(landscapeView.renderer, actorContainer, true)
        freeRope1.color = 16777215
        freeRope1.setThickness(4.0f)
        freeRope1.setSegmentCount(4)
        freeRope1.setPoints(freeRopePoints1.toTypedArray())
        freeRopeActor1 = LandscapeActor(landscapeView, freeRope1)
        actor.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.isVisible = false
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.worldX = 0.0f
        freeRopeActor1.worldY = 0.0f
        freeRopeActor1.worldZ = actor.worldZ

        val freeRopePoints2 = ArrayList<Vector2>()
        for (i in 0 until 8) {
            val x = kiteActor.worldX + kiteShape.getPoints()[2].toFloatArray()[0]
            val y = kiteActor.worldY + kiteShape.getPoints()[2].toFloatArray()[1] + i * 24.0f
            freeRopePoints2.add(Vector2(x, y))
        }
        val freeRope2 = Path(landscapeView.renderer, actorContainer, true)
        freeRope2.color = 16777215
        freeRope2.setThickness(4.0f)
        freeRope2.setSegmentCount(4)
        freeRope2.setPoints(freeRopePoints2.toTypedArray())
        freeRopeActor2 = LandscapeActor(landscapeView, freeRope2)
        actor.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.isVisible = false
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.worldX = 0.0f
        freeRopeActor2.worldY = 0.0f
        freeRopeActor2.worldZ = actor.worldZ

        val loadTask = TextureAtlasLoadTask(landscapeView.renderer, landscape.getDirUrl() + "/kite", 4)
        // Textures arrive asynchronously, so the kite and both tails are drawn untextured until
        // the atlas finishes loading.
        loadTask.onFinishSignal.add {
            val atlas = loadTask.atlas
            kiteShape.setTexture(atlas.getTexture("rhomb_classic"))
            freeRope1.setTexture(atlas.getTexture("rope1"))
            freeRope2.setTexture(atlas.getTexture("rope2"))
        }
        loadTask.start()
    }

    /**
     * Every helper actor is disposed along with the activity, because each was added as a child of
     * grandpa in onInit.
     */
    override fun onDispose() {
        super.onDispose()
        jointIds.clear()
        for (landscapeActor in actors) {
            landscapeActor.dispose()
        }
        actors.clear()
    }

    override fun onEnter() {
        // Grandpa comes out of the house first, as the other grandpa scenes have him do.
        prepareWalk()
        // In the first branch ShowKite runs without the idle, animation clear and delay steps that
        // the other branch queues before and after it.
        if (direction == 1) {
            direction = 2
            runScript(ShowKite())
        } else {
            runScript(IdleAction())
            runScript(ActorUtil.ClearAnimation())
            runScript(ShowKite())
            runScript(DelayTask(1000))
        }
        runScript(ActorUtil.TurnAction(1))
        // Unroll runs after the turn, so the ropes attach to the hand bone where it ends up.
        runScript(Unroll())
    }

    override fun onUpdate(delta: Long) {
        super.onUpdate(delta)
        if (isLaunched) {
            val windSpeed = landscape.context.state.weather.windSpeed
            val world = Physics.engine.world
            world.setWind(landscapeView.renderer.ticker.time, windSpeed * 50.0f, 0.0f)
            val handPosition = actor.getWorldBonePosition("object_l")
            // Rope point 0's body is moved to the hand each frame, so the rope follows grandpa's
            // hand.
            world.setBodyPosition(ropeActor.physicsBody[0], handPosition.toFloatArray()[0], handPosition.toFloatArray()[1])
            // Wrap the rotation into [-PI, PI) and push the kite back towards upright
            val wrapped = (kiteActor.rotation + 3.1415927f) % 6.2831855f
            val angle = (if (wrapped < 0.0f) wrapped + 6.2831855f else wrapped) - 3.1415927f
            // With the angle 0.5 the torque is (1.5708 - 0.5) × 90 ≈ 96.4, with 2.0 it is -0.429 ×
            // 90 ≈ -38.6, and at 0 signum gives 0. For rotation 4.0 the wrap gives 0.858 - 3.142 =
            // -2.283; for -4.0 the remainder -0.858 gets 6.283 added, giving 2.283.
            val torque = Math.signum(angle) * (1.5707964f - Math.abs(angle))
            kiteActor.applyTorque(torque * 90.0f)
        } else if (scriptControllerInstance.currentTypeKey() != RollUp::class) {
            val center = actor.getWorldBonePosition("center_obj")
            kiteActor.worldX = center.toFloatArray()[0]
            kiteActor.worldY = center.toFloatArray()[1]
            kiteActor.worldZ = actor.worldZ
            kiteActor.rotation = kiteRotation * -DirectionUtil.toSign(actor.direction)
        }
        // Copying grandpa's color transform every frame keeps the kite and ropes tinted the same
        // as him.
        for (landscapeActor in actors) {
            ColorTransformUtil.copy(actor.content.requestColorTransform(), landscapeActor.content.requestColorTransform())
        }
    }

    inner class RollUp : SimpleScript() {
        override val name: String = "rollUp"

        override fun doTick(delta: Float) {
            phaseTime += delta
            // The factor falls from 1 to 0 over five delta units; at phaseTime 2 it is 1 - 0.4 =
            // 0.6.
            val factor = 1.0f - Math.min(Math.max(phaseTime / 5.0f, 0.0f), 1.0f)
            setJointLengthFactor(factor)
            // The isLaunched check makes the detach happen once; if the ropes were never attached,
            // the easing below starts at once.
            if (isLaunched && phaseTime >= 5.0f) {
                detachRopes()
            }
            var isDone = false
            if (!isLaunched) {
                val center = actor.getWorldBonePosition("center_obj")
                val targetRotation = kiteRotation * -DirectionUtil.toSign(actor.direction)
                val decay = -delta * 4.0f
                val centerX = center.toFloatArray()[0]
                // Each tick the gap to the bone shrinks by exp(-4 × delta); with delta 0.25 that
                // is e^-1, leaving about 36.8% of the gap.
                kiteActor.worldX = centerX + (kiteActor.worldX - centerX) * Math.exp(decay.toDouble()).toFloat()
                val centerY = center.toFloatArray()[1]
                kiteActor.worldY = centerY + (kiteActor.worldY - centerY) * Math.exp(decay.toDouble()).toFloat()
                kiteActor.rotation = MathUtil.mix(targetRotation, kiteActor.rotation, Math.exp(decay.toDouble()).toFloat())
                // The rotation test compares against 0, not the target; because kiteRotation is
                // under 1 radian, a kite resting at either signed target still passes.
                if (Math.abs(kiteActor.worldX - center.toFloatArray()[0]) < 1.0f) {
                    if (Math.abs(kiteActor.worldY - center.toFloatArray()[1]) < 1.0f) {
                        if (Math.abs(kiteActor.rotation - 0.0f) < 1.0f) {
                            isDone = true
                        }
                    }
                }
            }
            finishWhen(delta) { isDone }
        }

        /**
         * Resetting phaseTime restarts the shrink from full length even though Unroll used the
         * same field.
         */
        override fun doStart() {
            phaseTime = 0.0f
            animator.setAnimation(0, "stand", true)
        }
    }

    /**
     * Makes the kite visible and finishes on its first start, with no ticking.
     */
    inner class ShowKite : SimpleScript() {
        override val name: String = "showKite"

        override fun doStart() {
            kiteActor.isVisible = true
            finish()
        }
    }

    inner class Unroll : SimpleScript() {
        override val name: String = "unroll"

        override fun doTick(delta: Float) {
            phaseTime += delta
            // Mirror of RollUp: the factor grows from 0 to 1 over five delta units, so at
            // phaseTime 2.5 it is 0.5.
            val factor = Math.min(Math.max(phaseTime / 5.0f, 0.0f), 1.0f)
            setJointLengthFactor(factor)
            val isDone = phaseTime >= 5.0f
            finishWhen(delta) { isDone }
        }

        override fun doStart() {
            phaseTime = 0.0f
            // attachRopes makes every joint at its full straight-line length, so the factor must
            // be set to 0 right after to start the ropes collapsed before this script grows them.
            attachRopes()
            setJointLengthFactor(0.0f)
            animator.setAnimation(0, "stand", true)
        }
    }

    companion object {
        // 40 degrees in radians
        val kiteRotation = 0.6981317f
    }
}
