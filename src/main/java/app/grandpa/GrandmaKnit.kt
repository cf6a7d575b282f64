package app.grandpa

import animation.transition.FinishAction
import app.grandma.MilkCarrierActor
import app.milking.KnittingActivity
import app.script.CharacterId
import app.script.LeaveTarget
import app.script.LevelActorBase
import script.ActorScript
import village.ActorPositions
import village.action.GoToTargetCommand
import village.cat.CatActor
import kotlin.random.Random

class GrandmaKnit : MilkCarrierActor("grandma_knit") {
    class Factory : LevelActorBase() {
        init {
            setSpotId(34)
            setPositionX(ActorPositions.getPositions().getValue(CharacterId.GRANDMA).toFloat())
            setWidth(65f)
            setFinal(true)
        }

        override fun createView(): ActorScript {
            return GrandmaKnit()
        }
    }

    private var idleCount = 0
    private var maxIdleLoops = 10
    /**
     * Decided once per instance: half of the exits use the fatality ending.
     */
    private var useFatality = Random.nextFloat() < 0.5
    private lateinit var knitInteraction: KnittingActivity

    override fun shouldSkipBaseAnim(baseAnim: String): Boolean {
        return false
    }
    private fun finishKnitting() {
        addPlayAnimationBlendless(
                    if (useFatality) "bench/knitting/fatality"
                    else "bench/knitting/end")
        addPlayAnimationBlendless(
                    "bench/end")
        // The walk off is final, and FinishAction ends the script after it.
        add2(GoToTargetCommand(LeaveTarget().also { it.setFinal(true) }))
        add(
                    FinishAction())
    }
    override fun planActions() {
        if (knitInteraction.getMode() !=
            KnittingActivity.Mode.FINISH) {
            val activity = knitInteraction.getActivityId()

            // Reserving only when free keeps a repeated plan from reserving the same activity
            // twice.
            if (!getKnitTracker().isReserved(activity)) {
                getKnitTracker().reserve(activity)
            }
            // Fails fast if the grandma's current activity does not match the knitting activity.
            check(getGrandma().getCurrentActivity() == activity)
            // When the tracker holds this activity, the interaction takes over and no idle loop is
            // added.
            if (getKnitTracker().getCurrentActivity() == activity) {
                startInteraction(knitInteraction)
                return
            }
        }
            addPlayAnimationBlendless(
                "bench/knitting/default")
        // After more than ten idle loops, so on the eleventh, the grandma gets up and leaves.
        idleCount++
        // Уйти с лавки
        if (idleCount > maxIdleLoops) {
            // Уйти с лавки
            finishKnitting()
        }
    }
    override fun configure() {
        getGrandma().stopMoving()

        setWalkDirection(1)

        // Первый раз здесь?
        if (!isContinuation(1)) {
            // Просто сесть и только что начать вязать
            addPlayAnimationBlendless("bench/start")
            addPlayAnimationBlendless("bench/knitting/start")
        }
        // Set up after the intro animations are queued; planActions needs this before it runs.
        knitInteraction = KnittingActivity(getGrandma(), getKnitTracker())
        getGrandma().setInteraction(knitInteraction)
    }

    private fun getKnitTracker(): CatActor {
        return getArena().getCat()
    }

    companion object
}
