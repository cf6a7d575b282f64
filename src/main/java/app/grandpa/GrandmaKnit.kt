/*
 * Runs grandma's knitting on the bench, shared with the cat through one KnittingActivity.
 * onActivate stops her and turns her to direction 1. If flag 1 is not set, it also queues the
 * sit-down and knit-start clips. It then builds the activity and sets it as her interaction. Each
 * think call that is not in FINISH mode has the cat reserve the activity and starts it once the
 * cat joins. Every other call queues one knitting loop. Past maxIdleLoops loops it queues the
 * ending and the walk off.
 */
package app.grandpa

import animation.transition.EndAction
import app.grandma.MilkCarrierActor
import app.milking.KnittingActivity
import app.script.CharacterId
import app.script.ExitTarget
import app.script.LevelActorBase
import script.ActorScript
import village.ActorPositions
import village.action.GoToTargetCommand
import village.cat.Cat
import kotlin.random.Random

class GrandmaKnit : MilkCarrierActor("grandma_knit") {
    /**
     * Builds the script for nav node 34, with grandma's x offset from ActorPositions.offsets;
     * getValue throws if that map has no GRANDMA entry.
     */
    class Factory : LevelActorBase() {
        init {
            nodeId = 34
            xOffset = ActorPositions.offsets.getValue(CharacterId.GRANDMA).toFloat()
            zOffset = 65f
        }

        override fun createScript(): ActorScript {
            return GrandmaKnit()
        }
    }

    /**
     * Counts the knitting loops queued by think; with maxIdleLoops at 10, the 11th loop makes it
     * 11 > 10 and starts the finish.
     */
    private var idleCount = 0
    private var maxIdleLoops = 10
    /**
     * Picked once for each script instance, with even odds, to choose the fatality ending over the
     * plain one.
     */
    private var useFatality = Random.nextFloat() < 0.5
    /**
     * Reading it before onActivate throws UninitializedPropertyAccessException.
     */
    private lateinit var knitInteraction: KnittingActivity

    override fun canUseBaseAnim(baseAnim: String): Boolean {
        return true
    }
    private fun finishKnitting() {
        // The knitting end clip is queued ahead of the bench stand-up clip.
        addPlayAnimationBlendless(
                    if (useFatality) "bench/knitting/fatality"
                    else "bench/knitting/end")
        addPlayAnimationBlendless(
                    "bench/end")
        // The walk off comes last, and EndAction ends the script after it.
        addScript(GoToTargetCommand(ExitTarget(actor)))
        add(
                    EndAction())
    }
    override fun think() {
        if (knitInteraction.getMode() !=
            KnittingActivity.Mode.FINISH) {
            val activity = knitInteraction.getActivityId()

            if (!getCat().isActivityRunning(activity)) {
                getCat().reserve(activity)
            }
            // Throws IllegalStateException if grandma's own activity is not the one being shared.
            check(grandma.activity == activity)
            if (getCat().activity == activity) {
                knitInteraction.start()
                return
            }
        }
            // Reached in FINISH mode, and whenever the cat has not yet joined.
            addPlayAnimationBlendless(
                "bench/knitting/default")
        idleCount++
        // Уйти с лавки
        if (idleCount > maxIdleLoops) {
            // Уйти с лавки
            finishKnitting()
        }
    }
    override fun onActivate() {
        stopActor()

        setDirection(1)

        // Первый раз здесь?
        if (!hasFlag(1)) {
            // Просто сесть и только что начать вязать
            addPlayAnimationBlendless("bench/start")
            addPlayAnimationBlendless("bench/knitting/start")
        }
        // Set up after the intro animations are queued; think needs this before it runs.
        knitInteraction = KnittingActivity(getGrandma(), getCat())
        getGrandma().setInteraction(knitInteraction)
    }

    private fun getCat(): Cat {
        return getArena().getCat()
    }

    companion object
}
