/*
 * Runs a winter-only scene in which the actor builds a snowman in three animated parts and then
 * hands the snowman's skeleton to the arena. onInit loads the snowman ahead of time and starts its
 * blink loop. onStart either keeps a snowman already standing in the actor container or replaces
 * it, then queues transitions in a fixed order: approach, wait for loading, three part animations,
 * delay, idle, enter and end. The last part starts the head-turn loop, sets stage 2, marks the
 * scene finished and records the build time. The finished flag decides whether onDispose disposes
 * the snowman.
 */
package app.grandpa

import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.Transition
import geom.Vector2
import text.IndexedNames
import util.DirectionMath
import random.RandomSource
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor
import util.RandomUtil
import village.action.ActorUtil

class GrandpaSnowmanScene : DoorController("grandpa_snowman") {
    /**
     * Set when the snowman is handed to the arena or a standing one is kept; onDispose then leaves
     * the snowman alone.
     */
    private var finished = false
    private var snowman: SpineActor? = null

    override fun canStart(): Boolean {
        return context.state.season.getId() == "winter"
    }

    override fun onSkip() {
        add(EndAction())
    }

    override fun onInit() {
        super.onInit()
        // The null guard stops a repeated onInit from loading a second skeleton.
        if (snowman == null) {
            snowman =
                loadSkeleton("snowman", "idle", 1.0f) { snowmanActor ->
                    SnowmanAnimator.blink(snowmanActor.getSpine())
                }
            // onStart searches the container by the hash of this name, so a later run of the scene
            // finds this snowman.
            snowman?.setName("snowman_spn")
        }
    }

    override fun onDispose() {
        super.onDispose()
        if (!finished) {
            snowman?.dispose()
        }
    }

    override fun onStart() {
        val container = actorContainer
        val hash = IndexedNames.hash("snowman_spn")
        val prepared = snowman
        // The preloaded snowman is held in prepared while the field is reused for a snowman found
        // in the container.
        snowman = container.children.firstOrNull { it.nameHash == hash } as? SpineActor
        var snowmanStanding = snowman != null
        if (snowmanStanding) {
            // Without flag 2, the standing snowman stays and the scene skips; finished keeps
            // onDispose from disposing it.
            if (!hasFlag(2)) {
                finished = true
                skip()
                return
            }
            snowman?.dispose()
            snowman = null
        }
        // With none standing, or the old one disposed, the build uses the snowman onInit made.
        if (snowman == null) snowman = prepared
        val offset = Vector2(90.0f, -81.0f)
        // With flag 1 the actor is placed directly at the offset from node 8; otherwise it walks
        // there, stretching first only if the mood is active and nothing is carried.
        if (hasFlag(1)) {
            spawn(8, offset.x, offset.y)
            setStage(2)
        } else {
            addExit()
            if (mood.isActive() && !human.hasCarry()) {
                add(StretchAction())
            }
            val actorMove = ActorMove(8, ActorMove.MoveMode.MOVE_OFFSET)
            actorMove.setOffset(offset)
            add(actorMove)
            add(ActorUtil.TurnAction(2))
        }
        // Part animations must not start until the snowman skeleton has loaded.
        add(WaitAttachmentsAction())
        add(PartAnimationAction("part_1"))
        add(PartAnimationAction("part_2"))
        add(PartAnimationAction("part_3"))
        add(DelayAction(2))
        add(IdleAction())
        add(createEnterTask())
        add(EndAction())
        getSpineObject().setUseCulling(false)
    }

    inner class WaitAttachmentsAction : Transition() {
        private val name = "waitAttachments"

        public override fun describe(): String = name

        public override fun onTick(
            deltaTime: Float,
        ) {
            // Polls every tick; while snowman is null this never finishes.
            val snowmanObject = this@GrandpaSnowmanScene.getSnowmanSpine()
            if (snowmanObject?.isLoaded() == true) {
                finish()
            }
        }
    }

    inner class PartAnimationAction(
        animId: String,
    ) : Transition() {
        private val animationId: String = animId
        private val actionName: String = "action(" + animId + ")"

        public override fun describe(): String = actionName

        public override fun onTick(
            deltaTime: Float,
        ) {
            simpleStateUpdateWaitTrack(
                trackIndex = 0,
                deltaTime = deltaTime,
            ) {
                // The last part hands the finished snowman over to the scene
                if (animationId == "part_3") {
                    // A missing snowman here throws an error.
                    val snowmanObj = this@GrandpaSnowmanScene.getSnowmanSpine() ?: error("Required value was null.")
                    SnowmanAnimator.turnHead(snowmanObj)
                    this@GrandpaSnowmanScene.setStage(2)
                    this@GrandpaSnowmanScene.finished = true
                    this@GrandpaSnowmanScene.arena.setSnowmanSpine(this@GrandpaSnowmanScene.getSnowmanSpine())
                    this@GrandpaSnowmanScene.finishBuild()
                }
            }
        }

        public override fun start() {
            val velocity = this@GrandpaSnowmanScene.scriptQueue.getVelocity()
            // Zeroing the first three velocity components keeps the actor from drifting while it
            // builds.
            velocity.getData()[0] = 0.0f
            velocity.getData()[1] = 0.0f
            velocity.getData()[2] = 0.0f
            // The actor's "snowman/<part>" animation on track 0 and the snowman's own part
            // animation start together; simpleStateUpdateWaitTrack waits on that actor track.
            this@GrandpaSnowmanScene.trackController.setAnimation(0, "snowman/$animationId", false)
            this@GrandpaSnowmanScene.snowman?.setVisible(true)
            this@GrandpaSnowmanScene.getSnowmanSpine()?.setUseCulling(false)
            // With node 8 at (100, 200), the snowman is placed at world X 190 and world Z 120, and
            // it takes the actor's scale and direction.
            val position =
                this@GrandpaSnowmanScene.nav.getNode(8).getPosition()
            this@GrandpaSnowmanScene.snowman?.setScale(this@GrandpaSnowmanScene.getActor().getScale())
            this@GrandpaSnowmanScene.snowman?.setWorldX(
                position.getData()[0] + 90.0f,
            )
            this@GrandpaSnowmanScene.snowman?.setWorldZ(
                position.getData()[1] + -80.0f,
            )
            this@GrandpaSnowmanScene.snowman?.setDirection(
                DirectionMath
                    .normalize(this@GrandpaSnowmanScene.getActor().getDirection()),
            )
            this@GrandpaSnowmanScene.getSnowmanSpine()?.setAnimation(0, animationId, false)
        }
    }

    // Endless idle loops of the snowman: blinking and turning the head
    companion object SnowmanAnimator {
        /**
         * Queues a blink on track 1 after 1.5 to 8 seconds; its completion queues the next one, so
         * blinking never stops.
         */
        fun blink(snowman: SpineObject) {
            val delay = RandomUtil.randomFloat(1.5f, 8.0f)
            snowman.getState().addAnimation(1, "eye/blink", false, delay).runOnComplete {
                loopBlink(snowman)
            }
        }

        private fun loopBlink(snowman: SpineObject) {
            blink(snowman)
        }

        fun turnHead(snowman: SpineObject) {
            val delay = RandomUtil.randomFloat(10.0f, 40.0f)
            // A 1 in 3 chance plays the bucket animation; otherwise the head alternates between
            // left and right on track 2.
            val choice = RandomSource.nextInt(3)
            val snowmanTrack = if (choice == 0) {
                snowman.getState().addAnimation(2, "bucket", false, delay)
            } else {
                val current = snowman.getState().getCurrent(2)
                val currentName = current?.getAnimationName()
                // If the current track-2 animation is head/to_right, head/to_left follows after 1
                // to 6 seconds; any other animation, or none, leads to head/to_right after 10 to
                // 40 seconds.
                val name = if (currentName == "head/to_right") "head/to_left" else "head/to_right"
                if (currentName == "head/to_right") {
                    // After looking to the right, turn back sooner.
                    val snowmanDelay = RandomUtil.randomFloat(1.0f, 6.0f)
                    snowman.getState().addAnimation(2, name, false, snowmanDelay)
                } else {
                    snowman.getState().addAnimation(2, name, false, delay)
                }
            }
            snowmanTrack.runOnComplete {
                loopHeadTurn(snowman)
            }
        }

        private fun loopHeadTurn(snowman: SpineObject) {
            turnHead(snowman)
        }
    }

    private fun getSnowmanSpine(): SpineObject? = snowman?.getSpine()

    /**
     * Stores the build time in the landscape info under the key snowman_build_timestamp.
     */
    private fun finishBuild() {
        getLandscape()
            .getInfo()
            .setGmtTimestamp(
                "snowman_build_timestamp",
            )
    }
}
