/*
 * Scripts one random run of the cat on the roof: onInit picks a repeat count and one of three fall
 * endings, places the cat just in front of the house and queues the start animation. onStart then
 * queues the idle loops, the sit turn and the chosen ending's steps, closing with EndAction. Each
 * ending moves the cat to a new level and position in callbacks that run after the earlier
 * animations. anim() picks the culture-specific variant of most animation names, and onExit
 * restores the activity and the pseudo Z.
 */
package village.cat

import text.IndexedNames
import util.RandomUtil
import app.walk.WalkLevel
import context.CultureController
import geom.Vector2
import script.ActorScript
import animation.transition.EndAction
import animation.transition.MoveTo
import animation.transition.IdleTask
import animation.transition.RunScriptCommand
import app.animal.GoTargetActivity
import app.script.Constants
import app.script.LevelActorBase
import kotlin.random.Random

class RoofCatScript : CatActorBase() {

    /**
     * Chosen in onInit as 0, 1 or 2, so onStart queues at most two random idle animations before
     * the sit turn.
     */
    private var repeatCount: Int = 0
    /**
     * Also overwritten in onInit, so this default never decides the ending.
     */
    private var fallMode = FallType.BACKYARD_FALL

    override fun onStart() {
        for (i in 0..<repeatCount) {
            addPlayAnimation(anim(RandomUtil.pick(idleAnims)))
        }
        addPlayAnimation(anim("scene/on_roof/turn_sit"))
        when (fallMode) {
            FallType.BACKYARD_FALL -> {
                // fall to yard
                addPlayAnimation(anim("scene/on_roof/down"))
                addCallbackLater {
                    cat.setAnimationFrameName("idle/default")
                    cat.currentLevelId = WalkLevel.LevelId.BACKYARD
                    cat.setWorldX(0f)
                    cat.setWorldZ(levelMap.getBackyard().worldZ)
                    // Direction is picked at random here, so the cat faces 1 or 2 with equal odds
                    // after landing in the yard.
                    val dir = if (Random.nextBoolean()) 1 else 2
                    cat.setDirection(dir)
                }
            }
            FallType.CHIMNEY_FALL -> {
                // fall down through chimney
                addPlayAnimation(anim("scene/on_roof/down_chimney"))
                // Passed without anim(), so this name is the same in every culture, as are the
                // bench branch's fail_idle and fall.
                addPlayAnimation("scene/on_roof/chimney_fall")
                addDelay(1000)
                addCallbackLater {
                    cat.setWorldX(0f)
                    cat.setWorldZ(Constants.doorWorldZ)
                }
                // chimney black fill
                add(IdleTask("scene/on_roof/chimney_black"))
                // land on bench
                addCallbackLater {
                    cat.currentLevelId = WalkLevel.LevelId.BENCH
                    // correct x pos
                    cat.setWorldX(cat.getWorldX() + 350f)
                    cat.setDirection(2)
                    cat.setAnimationFrameName("idle/default")
                    // Queues a paused activity built on RoofStartState, whose script is a new
                    // RoofCatScript.
                    addCommand(RunScriptCommand(GoTargetActivity(RoofStartState()).apply { paused = true }))
                }
            }
            FallType.BENCH_FALL -> {
                val animName = anim("scene/on_roof/fail")
                add(
                    object : IdleTask(animName){
                        override fun onTick(dt: Float) {
                            super.onTick(dt)
                            run {
                                // Track 0 must hold an entry while this task ticks, otherwise
                                // checkNotNull throws.
                                val entry = checkNotNull(stage.actor.tracks[0])
                                val frameIndex =
                                    (entry.trackTime * 30).toInt()
                                if (frameIndex > 20) {
                                    cat.setPseudoZ(Constants.housePseudoZ() - 1f)
                                }
                            }
                        }
                    }
                )

                // The upper bound is exclusive, so 1 to 4 fail idles play.
                val idleCount: Int = Random.nextInt(1, 5)
                for (i in 0..<idleCount) {
                    addPlayAnimation("scene/on_roof/fail_idle")
                }
                addCallbackLater {
                    cat.setPseudoZ(Float.NaN)
                }

                addPlayAnimation("scene/on_roof/fall")
                // to bench
                addCallbackLater {

                    cat.setAnimationFrameName("idle/default")
                    cat.currentLevelId = WalkLevel.LevelId.BENCH
                    // correct levelX and direction
                    cat.setWorldX(15f)
                    cat.setWorldZ(Constants.doorWorldZ)
                    cat.setDirection(2)

                    // Clearing track 0's name and switching to walk mode before MoveTo lets the
                    // cat walk 100 units along x from its bench spot.
                    cat.trackAnims[0] = ""
                    cat.setMode("walk")
                    addCommand(MoveTo(worldPosition + Vector2(100f, 0f)))
                }
            }
        }
        add(EndAction())
    }

    override fun onInit() {
        repeatCount = Random.nextInt(3)
        cat.setActivity("cat_roof")
        fallMode =
            RandomUtil.pick(arrayOf(FallType.CHIMNEY_FALL, FallType.BACKYARD_FALL, FallType.BENCH_FALL))
        if (!cat.isActive) cat.show()
        cat.setDirection(2)
        cat.setWorldPositionXZ(Vector2(15f, Constants.doorWorldZ))
        // One unit above the house, the mirror of the bench branch's one unit below.
        cat.setPseudoZ(Constants.housePseudoZ() + 1f)
        addPlayAnimation(anim("scene/on_roof/start"))
    }

    override fun onExit() {
        cat.resetActivity()
        cat.setPseudoZ(Float.NaN)
    }

    private fun anim(name: String): String {
        // Every culture other than EAST gets the name with "_inter" appended, e.g.
        // "scene/on_roof/start_inter".
        return if (landscape.context.cultureController.culture == CultureController.Culture.EAST) name else "${name}_inter"
    }

    private enum class FallType {
        CHIMNEY_FALL, BACKYARD_FALL, BENCH_FALL
    }

    class RoofStartState() : LevelActorBase() {
        override fun createScript(): ActorScript {
            return RoofCatScript()
        }

        init {
            levelId = WalkLevel.LevelId.BACKYARD
            setX(0f)
            setFixedLevel(false)
        }
    }

    companion object {
        private val idleAnims: Array<String> = IndexedNames.generate("scene/on_roof/idle_a", 2, 1)
    }
}
