/*
 * Runs the grandpa's woodcutting scene. onStart loads a hidden firewood skeleton into the actor
 * container, and onAttach queues a random run of chopping clips, then a collect step, delays, a
 * move and the trip home. Every animation set through the track controller recolours the head
 * slots, and each chop task hooks its clip's events to load a sound. CollectFirewoodTask sets the
 * collect clip, lifts the grandpa's pseudo depth from node 35 and hands him the firewood as a
 * carried item; doFinish drops the item and sets the depth back to NaN.
 */
package app.grandpa

import animation.transition.DelayTask
import color.createColorTransform
import script.ActorScript
import event.EventBus.ActorEvent
import event.EventBus.EventListener
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import app.script.TrackController
import spine.actor.AnimParams
import spine.actor.SpineActor
import animation.transition.ActorMove
import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask
import animation.transition.Transition
import kotlin.math.sqrt
import kotlin.random.Random

class WoodcutterGrandpa : GrandpaActivity("grandpa_woodcutter"), EventListener<ActorEvent> {
    /**
     * Created lazily, so the first getPlayTarget call builds the behavior and later calls get that
     * same instance.
     */
    private val lazySpot = lazy { createSpot() }
    /**
     * Built once with this activity as its ScriptSpineActor; getTrackController returns this same
     * instance, so the collect clip also passes through its head recolouring.
     */
    private val trackController = WoodcutterAnimationScript(this)

    override fun getPlayTarget(): Target {
        return this.lazySpot.value
    }

    override fun onInit() {
    }

    override fun getTrackController(): WoodcutterAnimationScript {
        return this.trackController
    }

    override fun onStart() {
        super.onStart()
        // The load is asynchronous, so the firewood may join the container only after the scene
        // has started.
        this.addFirewood()
    }

    private fun addFirewood() {
        val firewood = SpineActor(this.landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setAssetName("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnim("animation")
        firewood.setScale(1f)
        // If the landscape is disposed before loading ends, the firewood is never added to the
        // container.
        firewood.loadAsync {
            if (!landscape.isDisposed()) {
                actorContainer.addChild(firewood)
            }
        }
    }

    private fun createSpot(): FirewoodBehavior {
        return FirewoodBehavior()
    }

    fun handleEvent(event: ActorEvent) {
    }

    override fun doFinish() {
        this.eventBus.removeListener(this)
        this.human.dropItem("firewood")
        // NaN replaces the pseudo depth that CollectFirewoodTask set to node 35's value plus one.
        this.grandpa.setPseudoZ(Float.NaN)
    }

    override fun onEvent(event: ActorEvent) {
        this.handleEvent(event)
    }

    override fun onAttach() {
        val chopStartName = "woodcutter/choop_wood_start"
        val chopName = "woodcutter/choop_wood"
        val chopIdleName = "woodcutter/choop_wood_idle"
        val chopFailName = "woodcutter/choop_wood_fail"
        val chopFailName2 = "woodcutter/choop_wood_fail_2"
        val chopSweatName = "woodcutter/choop_sweat"
        val finishName = "woodcutter/choop_wood_finish"
        this.add(IdleTask(chopStartName))
        // The upper bound is exclusive, so the grandpa chops 8 to 14 times.
        val chopCount = Random.nextInt(8, 15)
        for (i in 0 until chopCount) {
            // Values run 0 to 4: 0 and 1 pick the two fail clips, and 2 to 4 pick a full chop, so
            // about three chops in five are full ones.
            when (Random.nextInt(0, 5)) {
                0 -> {
                    this.add(ChopSoundTask(chopFailName, "chop_fail.ogg"))
                }
                1 -> {
                    this.add(ChopSoundTask(chopFailName2, "chop_fail.ogg"))
                }
                else -> {
                    this.add(ChopSoundTask(chopName, "chop.ogg"))
                    // && binds tighter than ||, so mood kind 1 always adds an idle pause, while
                    // kind 2 adds one only when main-track progress is below 0.33. Progress is
                    // read while the queue is built, not when the task runs.
                    if (this.mood.moodKind() == 1 || this.mood.moodKind() == 2 && this.actor.getMainTrack().progress() < 0.33f) {
                        this.add(IdleTask(chopIdleName))
                    }
                }
            }
            // For a mood value of 0.64 this gives sqrt(0.36) * 0.5 = 0.3, and a value of 0 gives
            // 0.5. A value of 1 gives 0, and a value above 1 gives NaN; in both cases the progress
            // check fails and no sweat clip is queued.
            val sweatThreshold = sqrt(1.0f - this.mood.value()) * 0.5f
            if (this.actor.getMainTrack().progress() < sweatThreshold) {
                this.add(IdleTask(chopSweatName))
            }
        }
        this.add(IdleTask(finishName))
        this.add(CollectFirewoodTask())
        this.add(DelayTask(2 * 1000L))
        this.add(DelayAction(2))
        this.add(ActorMove(2, ActorMove.MoveMode.MOVE))
        this.add(IdleAction())
        this.add(GrandpaActor.HomeInTask(grandpa))
        this.add(EndAction())
    }

    /**
     * The finish and collect clips map to "rotation/0" in either direction; every other clip goes
     * to the parent's mapping.
     */
    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        val finishAnim = "woodcutter/choop_wood_finish"
        val collectAnim = "woodcutter/choop_wood_collect"
        if (walkAnim == finishAnim || walkAnim == collectAnim) {
            return "rotation/0"
        }
        return super.resolveWalkAnim(walkAnim, forward)
    }

    /**
     * This is the play target that getPlayTarget returns, built on its first call. It sits at node
     * 35 with a fixed level.
     */
    private inner class FirewoodBehavior : LevelActorBase() {
        init {
            // Node 35, which CollectFirewoodTask also reads for the draw depth.
            setNodeId(35)
            setZOffset(-1.0f)
            direction = 1
            setFixedLevel(true)
        }

        /**
         * Returning the enclosing activity makes this behavior and the grandpa run the same
         * script.
         */
        override fun createScript(): ActorScript {
            return this@WoodcutterGrandpa
        }
    }

    inner class WoodcutterAnimationScript(script: ScriptSpineActor) : TrackController(script) {
        override fun setAnimation(trackIndex: Int, animParams: AnimParams): SpineTrackEntry {
            val trackEntry = super.setAnimation(trackIndex, animParams)
            // The actor's "0" clip gets the positive transform, every other clip the negative one
            val alpha = if (animParams.name == this@WoodcutterGrandpa.actor.buildActivityName("0")) 1.0f else -1.0f
            // The loop runs on every setAnimation call, so the head colour changes with each new
            // clip.
            for (slot in GrandpaActivity.HEAD_LAYERS) {
                this@WoodcutterGrandpa.spineObject.setSlotColorTransform(slot, createColorTransform(alpha))
            }
            return trackEntry
        }
    }

    inner class ChopSoundTask(private val animName: String, private val soundName: String) : IdleTask(animName) {
        override fun start() {
            // The clip plays through the task (its animation script), which waits for it to end.
            super.start()
            val trackEntry = currentEntry()
            // The listener is attached only when the clip has an entry; otherwise this chop
            // stays silent.
            trackEntry?.setListener { state, eventType, entry, eventName ->
                this.playSoundOnEvent(this@WoodcutterGrandpa, this, state, eventType, entry, eventName)
            }
        }

        private fun playSoundOnEvent(scene: WoodcutterGrandpa, task: WoodcutterGrandpa.ChopSoundTask, state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String) {
            // The sound plays only for the "snd" event (type 5, EVENT) of the chop animation, which
            // runs on track 0.
            if (eventType == SpineTrackEntry.EVENT && eventName == "snd") {
                scene.soundHelper.loadSound(task.soundName)
            }
        }
    }

    inner class CollectFirewoodTask : Transition() {
        private val animationName = "collect"

        override fun onTick(dt: Float) {
            val scene = this@WoodcutterGrandpa
            // Each tick goes to simpleStateUpdateWaitTrack for track 0, with spawnFirewood as its
            // callback.
            this.simpleStateUpdateWaitTrack(0, dt) {
                spawnFirewood(scene)
            }
        }

        override fun start() {
            // Going through the track controller means the collect clip also triggers the
            // head-slot recolouring.
            this@WoodcutterGrandpa.getTrackController().setAnimation(0, "woodcutter/choop_wood_collect", false)
            // Keep the grandpa drawn just in front of node 35
            val z = this@WoodcutterGrandpa.nav.getNode(35).position.data[1]
            // With node 35 at a second coordinate of 120, for example, the grandpa's pseudo depth
            // becomes 121.
            this@WoodcutterGrandpa.grandpa.setPseudoZ(z + 1.0f)
        }

        /**
         * This returns the short name "collect", not the full clip path.
         */
        override fun describe(): String {
            return this.animationName
        }

        private fun spawnFirewood(scene: WoodcutterGrandpa) {
            // Grandpa carries the firewood in both arms (carry type 3), at the offset (-10, -91).
            scene.human.addCarryItem(hand = 1, carryType = 3, itemName = "firewood", actor = null, itemScaleX = 0.0f, itemScaleY = 1.0f, pivot = Vector2(0.0f), startOffset = Vector2(-10.0f, -91.0f), depth = 0.5f)
        }
    }

    companion object
}
