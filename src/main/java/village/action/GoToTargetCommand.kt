package village.action

import animation.transition.DelayAction
import animation.transition.MoveTo
import animation.transition.SetModeCommand
import app.grandpa.GrandpaActor
import app.script.ActivityResult
import app.script.ActorView
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import util.DebugFlags
import geom.Vector2

/**
 * The script as a scene is run: one with a place of its own (its play target) is walked to first
 * and runs there, the walk carrying its tag.
 */
fun ScriptSpineActor.approached(): ScriptSpineActor =
    playTarget?.let { target -> GoToTargetCommand(target).also { it.tag = tag } } ?: this

class GoToTargetCommand(private val target: Target) : BaseCommand("goTarget") {

    private var mirrored = false
    private var walkAnimName = "walk"
    private var addToParent = DebugFlags.enabled
    private val actorView = lazy { createActorView() }

    private fun getActorView(): ActorView {
        return actorView.value
    }

    private fun createActorView(): ActorView {
        return ActorView(landscape)
    }

    private val isPlacedAtOnce: Boolean
        get() = hasFlag(1)

    private fun applyTarget() {
        // Only scene targets can create a script for the human; any other target ends the command
        // without adding a script.
        if (target !is LevelActorBase) {
            finish()
            return
        }
        val script = target.createScriptFor(human)
        if (script is ScriptSpineActor) {
            script.setFlags(flags)
        }
        addScript(script)
        finish()
    }

    override fun handleActivity(activityId: String): ActivityResult = ActivityResult.PASS

    fun setMirrored(value: Boolean) {
        mirrored = value
    }

    override fun onResume() {
        applyTarget()
    }

    override fun doFinish() {
        getActorView().parent?.removeChild(getActorView())
    }

    override fun onUpdate() {
        // With flag 1 set the actor is placed straight at the target and the target applied at
        // once, so no walk or delay is queued.
        if (isPlacedAtOnce) {
            if (!actor.isActivityFinished) {
                stopActor()
            }
            if (!actor.isVisible) {
                actor.isVisible = true
            }
            actor.setWorldPositionXZ(target.getWorldPosition(this))
            var direction = target.direction
            // A direction of 0 leaves the actor's current facing unchanged.
            if (direction != 0) {
                actor.direction = direction
            }
            applyTarget()
            return
        }

        add(SetModeCommand(walkAnimName))
        if (!actor.isActive || !actor.isVisible) {
            // Face left when the second node on the way lies left of node 2
            val nodeIds = if (target.nodeId != -1) nav.findNodes(2, target.nodeId) else emptyList()
            var stand = 2
            // Only a path with a second entry can say which way to face; with no node or a single
            // node the stand stays 2.
            if (nodeIds.size > 1) {
                val node1 = nav.getNode(nodeIds[1])
                val node2 = nav.getNode(2)
                // Compares the x coordinates only; a tie keeps stand 2.
                if (node1.position.data[0] < node2.position.data[0]) stand = 1
            }
            comeOutAndStand(stand)
            val human = human
            if (human is GrandpaActor && human.moodModel.isActive() && !human.hasCarry()) {
                addPlayAnimation("stretch")
            }
        }
        if (target.nodeId != -1) {
            val route = DelayAction(target.nodeId, Vector2(target.xOffset, target.zOffset), target.enabled)
            route.setMirrored(mirrored)
            route.setAdjustDirection(target.adjustDirection)
            route.setFixedLevel(target.fixedLevel)
            route.setDirection(target.direction)
            add(route)
        } else if (target.isPositioned) {
            // A spot given by x (and z) rather than a node: one move straight to it.
            val moveTo = MoveTo(target.getWorldPosition(this))
            moveTo.adjustDirection = target.adjustDirection
            add(moveTo)
            if (target.direction != 0) {
                add(ActorUtil.TurnAction(target.direction))
            }
        } else if (target.direction != 0) {
            // No spot: the human stays where he is, only turning as the target says.
            add(ActorUtil.TurnAction(target.direction))
        }
        // The marker view is only attached when debug flags were enabled at construction; doFinish
        // removes it again if it has a parent.
        if (addToParent) {
            actor.requireParent().addChild(getActorView())
            val markerPos: Vector2 = if (target.nodeId != -1) {
                val nodePos = nav.getNode(target.nodeId).position
                // Marker sits at the target node plus the offset, one unit further along z;
                // without a node the target's own x and z are used.
                Vector2(nodePos.data[0] + target.xOffset, nodePos.data[1] + target.zOffset + 1.0f)
            } else {
                Vector2(target.x, target.z)
            }
            getActorView().setWorldPositionXZ(markerPos)
        }
    }
}
