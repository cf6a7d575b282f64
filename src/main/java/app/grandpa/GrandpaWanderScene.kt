/*
 * Runs grandpa's wandering activity, in which he roams between points and plays short mini-scenes.
 * onInit shrinks the actor, picks one of two point lists and either spawns at a random point or
 * walks in, adding a stretch when the mood is active and he carries nothing. Each onThinkStart
 * queues a delay over the points, two to four randomly picked mini-scenes and optional sweat
 * scenes. After 90 elapsed seconds it queues the walk home and the end instead. update recomputes
 * the mini-scene speed from the mood every frame, and getSpeedFor applies it to mini-scene
 * animations only.
 */
package app.grandpa

import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.IdleAction
import animation.transition.IdleTask
import event.EventBus
import random.RandomPicker

/**
 * Grandpa wanders between points and plays short idle scenes.
 */
class GrandpaWanderScene : GrandpaActivity("grandpa_wander"), EventBus.EventListener<EventBus.ActorEvent> {

    private lateinit var points: Array<Int>
    private val animPicker = RandomPicker(2)
    private var miniSceneSpeed = 1.0f

    private val wanderAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat"
    )

    override fun onThinkStart() {
        // Past 90 seconds, the round queues the home sequence and returns, so no further wandering
        // is added.
        if (getElapsedSeconds() > 90.0f) {
            add(DelayAction(2))
            add(IdleAction())
            add(GrandpaActor.HomeInTask(grandpa))
            add(EndAction())
            return
        }

        add(DelayAction(points))

        // A sweat scene is added only while sweating and when nextFloat exceeds 0.7. The same
        // check runs again after the mini-scenes, so a round can hold zero, one or two extra
        // sweats.
        if (getMood().isSweating() && getRandomSource().nextFloat() > 0.7f) {
            add(IdleTask("mini_scene/sweat"))
        }

        // Between 2 and 4 mini-scenes are queued, assuming nextInt's upper bound is exclusive.
        // pick(7) never reaches the eighth entry, "sweat", which is added only by the
        // separate sweat checks.
        val count = getRandomSource().nextInt(2, 5)
        for (i in 0 until count) {
            val anim = wanderAnims[animPicker.pick(7)]
            add(IdleTask(anim))
        }

        if (getMood().isSweating() && getRandomSource().nextFloat() > 0.7f) {
            add(IdleTask("mini_scene/sweat"))
        }
    }

    fun handleEvent(event: EventBus.ActorEvent) {}

    override fun onUpdate() {
        super.onUpdate()
    }

    override fun getSpeedFor(track: Int, name: String): Float {
        return if (wanderAnims.contains(name)) {
            miniSceneSpeed
        } else super.getSpeedFor(track, name)
    }

    override fun onAttach() {
        super.onAttach()
        getEventBus().addListener(this)
    }

    override fun onEvent(event: EventBus.ActorEvent) { handleEvent(event) }

    override fun onInit() {
        getActor().setScaleX(0.65f)
        // A coin flip chooses the point list. The same array is used for the spawn point and for
        // every round's DelayAction.
        points = if (getRandomSource().nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)

        if (hasFlag(1)) {
            spawn(points.random())
        } else {
            prepareWalk()
            if (mood.isActive() && !human.hasCarry()) {
                add(StretchAction())
            }
        }
        super.onInit()
    }

    override fun update(ms: Long) {
        // Linear in mood: a value of 0 gives 0.7, and a value of 1 gives about 0.5. It is set
        // before super.update, so each frame plays with the fresh speed.
        miniSceneSpeed = -0.19999999f * mood.value() + 0.7f
        super.update(ms)
    }

    override fun resolveWalkAnim(walkAnim: String, forward: Boolean): String? {
        // Mini-scene names played forward are replaced by "rotation/0". Everything else goes
        // through the base mapping.
        return if (walkAnim in wanderAnims && forward) {
            "rotation/0"
        } else super.resolveWalkAnim(walkAnim, forward)
    }

    companion object
}
