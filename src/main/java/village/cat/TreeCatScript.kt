/*
 * Drives the cat's climb on the tree, where for part of the run the cat's own skeleton is drawn
 * inside the tree's Spine skeleton. onInit queues a chain of TreeAnimation steps, and each step's
 * start shows, attaches or detaches the cat through setCatAttached while its onTick waits on track
 * 0. A "tree_shake" event cancels every queued idle step, so the chain jumps ahead to the climb
 * down. The listener is registered in onAttach and removed in detach.
 */
package village.cat

import event.EventBus
import util.DirectionMath
import geom.Vector2
import animation.transition.EndAction
import animation.transition.Transition
import rs.core.p
import spine.actor.AnimParams

class TreeCatScript : CatActorBase(), EventBus.EventListener<EventBus.ActorEvent> {

    /**
     * Bone offset of character6 read once in onInit, before any attaching, and reused as the
     * offset when the cat is detached.
     */
    private lateinit var idleBonePos : Vector2
    private var catAttached = false

    override fun onStart() {
    }

    override fun onEvent(e: EventBus.ActorEvent) {
        if (isVerbose || actor.isEntered) p("===${actor.name}.onEvent(${e.name})")
        // Cancelled steps stay in the queue but finish at once when started, so a shake leaves
        // only the up or down steps that are still pending.
        when (e.name) {
            "tree_shake" -> scriptControllerInstance.queue.filter { it is TreeAnimation && it.animName == "scene/tree/idle" }.forEach { it.cancel() } // cancel all "idle" animations
        }
    }

    private fun catAttachPosition() :Vector2 {
        val v = Vector2(-2f, -1f) // shift cat position
        // Example: a world bone position of (10, 5) and a tree scale of 2 give ((10-2)·2, (5-1)·2)
        // = (16, 8).
        return (actor.getBonePositionScaled("character6").toWorldSpace() + v) * arena.tree.getScale()
    }

    private fun catDetachPosition(): Vector2 {
        // host pos + cat bone pos
        val v = Vector2(32f, 134f) // shift cat
        val treeBonePos = arena.tree.getWorldBonePosition("cat")
        val boneOffset = idleBonePos.copy()
        // Mirrors x for the facing, e.g. an offset of (10, 40) facing the negative sign becomes
        // (-10, 40), and with the tree bone at (100, 200) the result is (122, 374).
        boneOffset.x *= DirectionMath.sign(actor.direction) // mirror
        return treeBonePos.plus(boneOffset) + v
    }

    private fun setCatAttached(attached: Boolean) {
        // Repeated calls are no-ops, so only the first of the idle steps attaches, and onExit does
        // nothing if the cat was never attached, as in the up_catch_bird run.
        if (attached == catAttached) return
        catAttached = attached
        val spine = requireNotNull(arena.tree.spine)
        if (attached) {
            val attachPos = catAttachPosition()
            // with correct sale
            spine.attachSkeletonToSlot(
                "cat",
                "cat",
                0f,
                -(actor.getScale() / arena.tree.getScale()),
                0f,
                0f,
                0f,
                attachPos.x,
                attachPos.y,
                0f,
                true,
                actor.spine
            )
            // hide actor cat
            actor.setVisible(false)
        } else {
            if (!actor.isDisposed) { // may be tree behavior stopped after cat removed
                catDetachPosition().let { actor.setWorldX(it.x); actor.setWorldY(it.y) }
                actor.setVisible(true)
            }
            // remove skeleton from spine
            spine.removeSkeletonFromSlot("cat")
        }

    }

    override fun detach() {
        eventBus.removeListener(this)
    }

    override fun onAttach() {
        eventBus.addListener("tree_shake", this)
    }

    override fun onExit() {
        setCatAttached(false)
    }

    override fun onInit() {
        idleBonePos = actor.getBonePosition("character6")
        if (direction == 1) {
            add(TreeAnimation("scene/tree/up"))
            // nextInt(5, 7) returns 5 or 6 and the range is inclusive, so 6 or 7 idle steps are
            // queued.
            for (i in 0..randomSource.nextInt(5, 7)) {
                add(TreeAnimation("scene/tree/idle"))
            }
            add(TreeAnimation("scene/tree/down"))
        } else {
            // bad cat
            add(TreeAnimation("scene/tree/up_catch_bird"))
        }

        add(EndAction())
    }

    inner class TreeAnimation(
        val animName: String,
    ) : Transition() {

        private val actionName = "action($animName)"

        override fun describe(): String {
            return actionName
        }

        override fun start() {
            // A step cancelled while queued (a tree shake) plays nothing.
            if (isCancelled) {
                finish()
                return
            }
            // Every step replaces track 0, and onTick waits on that same track.
            trackController.setAnimation(0, AnimParams(animName, false))
            when (animName) {
                "scene/tree/up" -> {
                    // show cat
                    actor.setVisible(true)
                }
                "scene/tree/idle" -> {
                    // attach cat to tree
                    setCatAttached(true)
                }
                "scene/tree/down" -> {
                    // show cat at the same world pos as host
                    setCatAttached(false)
                }
            }
        }

        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt) {
                // A non-finite position fails here at the end of the step.
                require(worldPosition.isFinite())
                if (animName == "scene/tree/down" || animName == "scene/tree/up_catch_bird") {
                    // turn around
                    setDirection(DirectionMath.opposite(direction))
                }
            }
        }
    }

    companion object
}
