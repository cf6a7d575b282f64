/*
 * Runs a grandpa mini scene at the apple tree: think() fills the action queue with TreeShakeAction
 * and ShakeMega2Action steps, and both their number and kind depend on random rolls and on the
 * season id. After filling the queue it posts an active "tree_shake" event. Each action's start()
 * sets a grandpa animation on track 0. For the shake kinds it also sets a matching tree animation
 * and sometimes an animation on the "tree_add" overlay skeleton, and its listeners play a sound on
 * each "snd" event. Each tick eases the actor toward nav node 8 and keeps the overlay with it, and
 * the tree returns to a looping "idle" once both track 0 animations are done.
 */
package app.grandpa

import app.script.LevelActorBase
import app.script.Target
import util.DebugFlags
import geom.Vector2
import script.ActorScript
import event.EventBus
import color.createColorTransform
import animation.transition.Transition
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.SpineActor
import kotlin.math.exp

class GrandpaAppleTreeScene : GrandpaActivity("grandpa_apple_tree"), EventBus.EventListener<EventBus.ActorEvent> {
    /**
     * Created on the first getPlayTarget() call and reused after that, so the scene hands out one
     * target whose script is this scene.
     */
    private val lazyTreeState = lazy { TreeActorState() }
    /**
     * Grandpa animations, picked by index. resolveActionIndex maps action indices 0 and 2 to 5 and
     * 6 in winter, and entries 3 and 8 start with no blend in getBlendDuration. Any name here also
     * makes resolveWalkAnim answer "rotation/0" or null instead of asking the parent.
     */
    private val grandpaAnimNames = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        // summer
        "apple/collection",
        "apple/eat"
    )
    /**
     * Tree animations indexed by getSeasonAnimationIndex, or by the season switch in
     * ShakeMega2Action.start. Index 8, "idle", is set looping by tryFinishIdle once the grandpa
     * and tree tracks are both complete.
     */
    private val treeAnimNames = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )
    /**
     * Overlay animations indexed by getSeasonalVariantIndex; entry 2 is also the animation the
     * "tree_add" skeleton is loaded with in think().
     */
    private val overlayAnimNames = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
    /**
     * Season ids in which a roll of 0 keeps TreeShakeAction(1) and the closing collect plus
     * juggle-or-eat actions are queued.
     */
    private val summerSeasons = listOf("summer")
    /**
     * Null until think() loads the "tree_add" skeleton; each use goes through ?. so actions run
     * without it.
     */
    private var treeOverlay: SpineActor? = null

    override fun getBlendDuration(cur: String, next: String): Float {
        // Juggling (index 3) and eating (index 8) cut in without blending; e.g. next = "apple/eat"
        // gives 0f whatever cur is.
        if (next == grandpaAnimNames[3] || next == grandpaAnimNames[8]) return 0f
        return super.getBlendDuration(cur, next)
    }

    override fun getPlayTarget(): Target? = lazyTreeState.value

    override fun onStart() {
        endPlanning()
    }

    override fun onDispose() {
        // If think() never loaded the overlay, overlaySpine is null and the hide step below does
        // nothing.
        context.gameState.recordEvent("tree_shake")
        eventBus.removeListener(this)
        overlaySpine?.visible = false
    }

    override fun onEvent(event: EventBus.ActorEvent) {
        onShakeEvent(event)
    }

    override fun think() {
        loadUmbrella()

        // Loaded before any action is queued, so actions that show the overlay find treeOverlay
        // set.
        treeOverlay = loadSkeleton("tree_add", overlayAnimNames[2], 1f)
        // Each pass queues a kick (action 0, the winter kick in winter) and, on a coin flip, a
        // look at the sky (action 4, with no tree animation since 4 is not below 3). The loop runs
        // one more time than the rolled count, e.g. a roll of 2 gives three kicks.
        val shakeCount = randomSource.randomInt(1, 3)
        repeat(shakeCount + 1) {
            add(TreeShakeAction(0))
            if (randomSource.nextBoolean()) {
                add(TreeShakeAction(4))
            }
        }
        // Winter and the spring/"naked" ids both give the two apple slots
        // createColorTransform(0f); only winter then queues extra shakes.
        if (context.state.season.getId() == "winter") {
            treeSpine.setSlotColorTransform("apple_1", createColorTransform(0f))
            treeSpine.setSlotColorTransform("apple_2", createColorTransform(0f))
            val winterShakeCount = randomSource.randomInt(1, 3)
            // Rolled count plus one plain shakes (action 1: tree "shake_apple_tree" with overlay
            // entry 0), then one mega shake that resolves to grandpa 6, tree 7 and overlay entry
            // 2.
            repeat(winterShakeCount + 1) {
                add(TreeShakeAction(1))
            }
            add(TreeShakeAction(2))
        } else if (context.state.season.getId() in listOf("spring", "naked")) {
            treeSpine.setSlotColorTransform("apple_1", createColorTransform(0f))
            treeSpine.setSlotColorTransform("apple_2", createColorTransform(0f))
        } else {
            // Every other season id, summer and autumn included, queues the rolled count plus one
            // shakes, e.g. a roll of 4 gives five.
            val otherShakeCount = randomSource.randomInt(3, 6)
            repeat(otherShakeCount + 1) {
                // A roll of 0 (action 1) is kept only for a summerSeasons id; elsewhere it becomes
                // 1, so outside summer only mega shakes are queued. A roll outside 0..2 queues
                // nothing.
                var variant = randomSource.rollVariant(3)
                if (variant == 0 && context.state.season.getId() !in summerSeasons) {
                    variant = 1
                }
                when (variant) {
                    0 -> add(TreeShakeAction(1))
                    1 -> add(TreeShakeAction(2))
                    2 -> add(ShakeMega2Action())
                }
            }
            // Summer ends with apple collecting (action 7) and then juggling (3) or eating (8).
            // None of these is below 3 or in the listener switch, so they play only a grandpa
            // animation.
            if (context.state.season.getId() in summerSeasons) {
                add(TreeShakeAction(7))
                if (randomSource.nextBoolean()) {
                    add(TreeShakeAction(3))
                } else {
                    add(TreeShakeAction(8))
                }
            }
        }
        eventBus.post(EventBus.ActorEvent("tree_shake", this, active = true))
    }

    fun onShakeEvent(event: EventBus.ActorEvent) {
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        // Shake animations turn through "rotation/0" going forward, and through none
        // otherwise.
        if (walkAnim in grandpaAnimNames) {
            return if (forward) {
                "rotation/0"
            } else null
        }
        return super.resolveWalkAnim(walkAnim, forward)
    }

    private inner class TreeActorState : LevelActorBase() {
        init {
            // Node 8 and z offset -1 match where the actions' onTick eases the actor: node 8's
            // position with 1 taken off its second component.
            nodeId = 8
            zOffset = -1f
            direction = 1
        }

        override fun createScript(): ActorScript {
            // The target's script is the enclosing scene, so think() and the actions run against
            // this same object.
            return this@GrandpaAppleTreeScene
        }
    }

    /**
     * One queued step chosen by actionIndex: start() picks the grandpa, tree and overlay
     * animations for the current season, onTick moves the actor and overlay, and tryFinishIdle
     * checks whether both animations are done.
     */
    inner class TreeShakeAction(
        private val actionIndex: Int
    ) : Transition() {
        override fun describe(): String = "action($actionIndex)"

        override fun onTick(dt: Float) {
            val targetPos = nav.getNode(8).position
            val body = actor
            val targetX = targetPos.data[0]
            // Eases X toward the node at rate 2 per second, scaled by frame time: with dt = 0.5
            // the gap is multiplied by exp(-1) ≈ 0.37, e.g. from 10 units off to about 3.7.
            body.worldX = targetX + (body.worldX - targetX) * exp(-dt * 2f)
            val targetZ = targetPos.data[1] - 1f
            body.worldZ = targetZ + (body.worldZ - targetZ) * exp(-dt * 2f)
            val velocity = scriptQueue.velocity
            // The velocity shrinks by 0.7 per tick regardless of dt, so after three ticks it is
            // about 0.34 of the start value.
            for (i in 0..2) velocity.data[i] *= 0.7f
            // tryFinishIdle is handed to stepUntil as the completion check for this step.
            stepUntil(dt, ::tryFinishIdle)
            // The overlay follows the actor each tick, placed 1 lower on Z.
            treeOverlay?.worldX = body.worldX
            treeOverlay?.worldY = body.worldY
            treeOverlay?.worldZ = body.worldZ - 1f
        }

        private fun tryFinishIdle(): Boolean {

            // A missing track counts as complete, because a null entry makes ?.isComplete null,
            // which is != false. So the tree goes to looping "idle" once both track 0 entries are
            // finished or absent.
            if (actor.tracks[0]?.isComplete != false && treeSpine.state.getCurrent(0)?.isComplete != false) {
                treeSpine.setAnimation(0, treeAnimNames[8], true, false).timeScale =
                    DebugFlags.timeScale
                return true
            }
            return false
        }

        override fun start() {
            val velocity = scriptQueue.velocity
            val zero = Vector2(0f)
            // Zeroes the X and Z components of the current velocity in place; Y is left as it
            // is.
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
            // The sound listener is chosen by this resolved index, so the winter mega shake (6)
            // and indices 3, 4, 7 and 8 get no grandpa sound.
            val animIndex = resolveActionIndex(actionIndex)
            val trackEntry = trackController.setAnimation(0, grandpaAnimNames[animIndex], false)
            when (animIndex) {
                0, 5 -> {
                    trackEntry?.listener = l@{ state, eventType, stateEntry, event ->
                        playKickSound(state, eventType, stateEntry, event)
                    }
                }

                1 -> {
                    trackEntry?.listener = l@{ state, eventType, stateEntry, event ->
                        playShakeSound(state, eventType, stateEntry, event)
                    }
                }

                2 -> {
                    trackEntry?.listener = l@{ state, eventType, stateEntry, event ->
                        playShakeSound2(state, eventType, stateEntry, event)
                    }
                }
            }
            // Only actions 0–2 drive the tree; e.g. action 0 in autumn plays tree
            // "kick_autumn_tree" (4) and shows no overlay, since getSeasonalVariantIndex(0) is -1
            // outside winter.
            if (actionIndex < 3) {
                val treeAnim = getSeasonAnimationIndex(actionIndex)
                val treeEntry = treeSpine.setAnimation(0, treeAnimNames[treeAnim], false, false)
                treeEntry.timeScale = DebugFlags.timeScale
                treeEntry.listener = l@{ state, eventType, stateEntry, event ->
                    playKickSound2(state, eventType, stateEntry, event)
                }
                val overlayIndex = getSeasonalVariantIndex(actionIndex)
                // On -1 the overlay is left as it was, visible or not.
                if (overlayIndex >= 0) {
                    treeOverlay?.visible = true
                    treeOverlay?.scale = actor.scale
                    overlaySpine?.setAnimation(0, overlayAnimNames[overlayIndex], false, false)
                }
            }
        }

        private fun playKickSound(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            event: String
        ): Unit {
            // The sound plays only for the "snd" event (event type 5, a named event); other events
            // are ignored.
            if (eventType == SpineTrackEntry.EVENT && event == "snd") {
                val sound = soundHelper.loadSound("kick.ogg")
                soundHelper.playSound(sound)
            }
        }

        private fun playShakeSound(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            event: String
        ): Unit {
            // Same "snd" filter as playKickSound; the sound is loaded again on each matching
            // event.
            if (eventType == SpineTrackEntry.EVENT && event == "snd") {
                val sound = soundHelper.loadSound("treeshake.ogg")
                soundHelper.playSound(sound)
            }
        }

        private fun playShakeSound2(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            event: String
        ): Unit {
            if (eventType == SpineTrackEntry.EVENT && event == "snd") {
                val sound = soundHelper.loadSound("treeshake2.ogg")
                soundHelper.playSound(sound)
            }
        }

        private fun playKickSound2(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            event: String
        ): Unit {
            if (eventType == SpineTrackEntry.EVENT && event == "snd") {
                val sound = soundHelper.loadSound("kick2.ogg")
                soundHelper.playSound(sound)
            }
        }
    }

    /**
     * A mega shake whose grandpa side matches action 2, but whose tree side outside autumn and
     * winter uses "shake_apple_tree_mega2" (3) instead of getSeasonAnimationIndex. Movement and
     * the idle check are the same as in TreeShakeAction.
     */
    inner class ShakeMega2Action() : Transition() {
        override fun describe(): String = "shakeMega2"

        override fun onTick(dt: Float) {
            val targetPos = nav.getNode(8).position
            val body = actor
            val targetX = targetPos.data[0]
            body.worldX = targetX + (body.worldX - targetX) * exp(-dt * 2f)
            val targetZ = targetPos.data[1] - 1f
            body.worldZ = targetZ + (body.worldZ - targetZ) * exp(-dt * 2f)
            val velocity = scriptQueue.velocity
            for (i in 0..2) velocity.data[i] *= 0.7f
            stepUntil(dt, ::tryFinishIdle)
            treeOverlay?.worldX = body.worldX
            treeOverlay?.worldY = body.worldY
            treeOverlay?.worldZ = body.worldZ - 1f
        }

        private fun tryFinishIdle(): Boolean {
            if (actor.tracks[0]?.isComplete != false && treeSpine.state.getCurrent(0)?.isComplete != false) {
                treeSpine.setAnimation(0, treeAnimNames[8], true, false)
                    .timeScale =
                    DebugFlags.timeScale
                return true
            }
            return false
        }

        override fun start() {
            val velocity = scriptQueue.velocity
            val zero = Vector2(0f)
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
            val animIndex = resolveActionIndex(2)
            val trackEntry = trackController.setAnimation(0, grandpaAnimNames[animIndex], false)
            trackEntry?.listener = l@{ state, eventType, stateEntry, event ->
                playShakeSound2(state, eventType, stateEntry, event)
            }
            // Example: summer gives tree index 3 and overlay -1; autumn gives tree 5 and overlay
            // entry 1, both "shake_autumn_tree_mega".
            val treeAnim = when (context.state.season.getId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> 3
            }
            val treeEntry = treeSpine.setAnimation(0, treeAnimNames[treeAnim], false, false)
            treeEntry.timeScale = DebugFlags.timeScale
            treeEntry.listener = l@{ state, eventType, stateEntry, event ->
                playKickSound2(state, eventType, stateEntry, event)
            }
            val overlayIndex = getSeasonalVariantIndex(2)
            if (overlayIndex >= 0) {
                treeOverlay?.visible = true
                treeOverlay?.scale = actor.scale
                overlaySpine?.setAnimation(0, overlayAnimNames[overlayIndex], false, false)
            }
        }

        private fun playShakeSound2(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            event: String
        ): Unit {
            if (eventType == SpineTrackEntry.EVENT && event == "snd") {
                val sound = soundHelper.loadSound("treeshake2.ogg")
                soundHelper.playSound(sound)
            }
        }

        private fun playKickSound2(
            state: SpineAnimationState,
            eventType: Int,
            trackEntry: SpineTrackEntry,
            event: String
        ): Unit {
            if (eventType == SpineTrackEntry.EVENT && event == "snd") {
                val sound = soundHelper.loadSound("kick2.ogg")
                soundHelper.playSound(sound)
            }
        }
    }

    /**
     * Maps an action index to a grandpa animation index; only 0 and 2 change, and only in winter
     * (to 5 and 6).
     */
    private fun resolveActionIndex(index: Int): Int {
        return when (index) {
            0 -> if (context.state.season.getId() == "winter") {
                5
            } else {
                0
            }
            2 -> if (context.state.season.getId() == "winter") {
                6
            } else {
                2
            }
            else -> index
        }
    }

    /**
     * Read from the arena on each access; treeSpine and overlaySpine are re-read the same way, so
     * overlaySpine stays null until think() sets treeOverlay.
     */
    private val tree: SpineActor
        get() = arena.tree

    private val overlaySpine get() = treeOverlay?.spine
    private val treeSpine get() = tree.spine

    /**
     * Returns an index into overlayAnimNames, or -1 when the season has no overlay. Indices 0 and
     * 1 have one only in winter; 2 and 3 have one in autumn and winter.
     */
    private fun getSeasonalVariantIndex(actionIndex: Int): Int {
        return if (actionIndex == 0) {
            if (context.state.season.getId() == "winter") {
                0
            } else {
                -1
            }
        } else if (actionIndex == 1) {
            if (context.state.season.getId() == "winter") {
                0
            } else {
                -1
            }
        } else if (actionIndex >= 2 && actionIndex < 4) {
            when (context.state.season.getId()) {
                "autumn" -> 1
                "winter" -> 2
                else -> -1
            }
        } else {
            -1
        }
    }

    /**
     * Returns an index into treeAnimNames. For 0 and 2–3, autumn and winter choose their own
     * variants; otherwise the index is returned unchanged, so 1 always maps to "shake_apple_tree".
     */
    private fun getSeasonAnimationIndex(actionIndex: Int): Int {
        return if (actionIndex == 0) {
            when (context.state.season.getId()) {
                "autumn" -> 4
                "winter" -> 6
                else -> actionIndex
            }
        } else if (actionIndex >= 2 && actionIndex < 4) {
            when (context.state.season.getId()) {
                "autumn" -> 5
                "winter" -> 7
                else -> actionIndex
            }
        } else {
            actionIndex
        }
    }

    companion object
}
