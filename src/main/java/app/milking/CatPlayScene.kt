package app.milking

import animation.transition.BarrierTransition
import animation.transition.ContinueTransition
import animation.transition.SetAnimationFrameCommand
import app.animal.AnimalPose
import app.animal.GoTargetActivity
import app.animal.TargetAnimalScript
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.script.ExitTarget
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.ScriptTarget
import app.walk.WalkLevel
import random.RandomSource
import util.DirectionMath
import activity.WaitActivity
import spine.actor.SpineActor
import village.action.GoToTargetCommand
import village.cat.Cat as CatActor
import village.cat.CatActorBase
import script.ActorScript

/**
 * Grandma and the cat play by the tree; each turn either may fall, and after turn 3 the cat may
 * catch something and run off.
 */
class CatPlayScene(private val grandma: Grandma, private val cat: CatActor) : VillageSceneBase(grandma, cat) {

  val sceneName = "cat_play_grandma"

  /**
   * Play ends after this many turns unless a catch comes first.
   */
  private val maxSteps = RandomSource.nextInt(4, 10)
  private val stageIndex = 0
  private val treeType: WalkLevel
    get() = scene.arenaState.getLevel(WalkLevel.LevelId.TREE)
  /**
   * 100 units left of the first node; the cat starts here and runToGrandma places it relative to
   * this point.
   */
  private val startX: Float
    get() = scene.displayContext.getNode(stageIndex).getBounds().getPosition()[0] - 100f
  private var fell = false
  private var caught = false

  inner class CatPlayStartState : LevelActorBase() {

    init {
      val node = stageIndex
      setNodeId(node)
      setXOffset(0f)
      // Z is put just in front of the tree level relative to the node's own height.
      setZOffset(treeType.getZ() - scene.displayContext.getNode(node).getBounds().getPosition()[1] + 1)
      setDirection2(1)
      setFixedLevel(true)
    }

    override fun createView(): ActorScript {
      return object : MilkCarrierActor("goCatPlay") {
        override fun setMotion(baseAnim: String): Boolean {
          return false
        }

        override fun begin() {
          if (grandma.isActivityRunning(sceneName) && cat.isActivityRunning(sceneName)) {
            if (cat.goingActivity == sceneName) {
              add(SetAnimationFrameCommand(actor.trackAnims[0]))
              addDelay(100)
            } else {
              add(ActorScript.Wait(cat.animationController))
              addCallbackLater({ moveToCat(this@CatPlayScene, it) })
            }
          } else {
            addPlayAnimation("idle/45")
            val target = ScriptTarget()
            target.setFixedLevel(true)
            add2(GoToTargetCommand(target))
            add(ContinueTransition())
          }
        }

        private fun moveToCat(
          g: app.milking.CatPlayScene,
          event: ActorScript
        ) {
          setTarget(g)
        }

        override fun update() {
          grandma.clearActivity()
        }
      }
    }

  }

  inner class CatPlayTargetState : TargetAnimalScript(WalkLevel.LevelId.TREE) {
    init {
      setX(startX)
      setZ(scene.arenaState.getLevel(getLevelId()).getZ())
      setDirection2(2)
      setFixedLevel(true)
      setAdjustDirection(true)
    }

    override fun createView(): CatActorBase {
      return object : CatActorBase() {
        override fun begin() {
          // If grandma is already in this scene the cat keeps its state; if she is only going to
          // it, the cat waits; otherwise it stops.
          if (grandma.isActivityRunning(sceneName) && owner.isActivityRunning(sceneName)) {
            if (grandma.currentActivity == sceneName) {
              return
            }
            enterActivity(WaitActivity())
            return
          }
          stop()
        }

        override fun detach() {
          owner.resetActivity()
        }

        override fun update() {
          owner.clearActivity()
        }
      }
    }
  }

  private fun bowAnim(o: SpineActor): String {
    return mapOf(
      "grandma" to "cat/bow",
      "cat" to "grandma/bow",
    ).getValue(o.requireName())
  }

  private fun queueFinishAction(u0: ScriptSpineActor) {
    u0.addCallbackLater { finishCatchScene(u0, it) }
  }

  override fun onStop() {
    // The catch puts an item in the cat's mouth slot; cleared on stop in case the exit callback
    // never ran.
    cat.spine.setAttachment("mouth_slot", "")
  }

  override fun thinkingA(s: ScriptSpineActor) {
    val s1 = s
    require(s1 is MilkCarrierActor)
    val anim = bowAnim(s1.actor)
    step = step + 1
    if (turn == 0) {
      s1.addPlayAnimationBlendless("$anim/start")
    } else if (caught) {
      s1.add(BarrierTransition())
      s1.addPlayAnimation("$anim/catch")
      queueFinishAction(s1)
    } else if (turn >= maxSteps) {
      s1.add(BarrierTransition())
      s1.addPlayAnimation("$anim/end")
      queueFinishAction(s1)
    } else {
      if (fell) {
        s1.add(BarrierTransition())
        s1.addPlayAnimation("$anim/" + if (RandomSource.nextFloat() < 0.5f) "fall" else "fall_laugh")
      } else {
        s1.add(BarrierTransition())
        s1.addPlayAnimation("$anim/default")
      }
    }
  }

  override fun thinkingB(s: ScriptSpineActor) {
    val s1 = s
    require(s1 is CatActorBase)
    val anim = bowAnim(s1.actor)
    step = step + 1
    if (turn == 0) {
      s1.setPose(AnimalPose.STAND)
      s1.addPlayAnimationBlendless("$anim/start")
    } else if (caught) {
      s1.add(BarrierTransition())
      s1.addPlayAnimationBlendless("$anim/catch")
      // runToGrandma queues the run-off as the next activity, then ContinueTransition and the
      // finish callback follow.
      s1.addCallbackLater { runToGrandma(this, s1, it) }
      s1.add(ContinueTransition())
      queueFinishAction(s1)
    } else if (turn >= maxSteps) {
      s1.add(BarrierTransition())
      s1.addPlayAnimationBlendless("$anim/end")
      queueFinishAction(s1)
    } else {
      if (fell) {
        s1.add(BarrierTransition())
        s1.addPlayAnimationBlendless("$anim/fall")
      } else {
        s1.add(BarrierTransition())
        s1.addPlayAnimationBlendless("$anim/default")
      }
    }
  }

  override fun onStep() {
    // Once caught is set it stays set; fell is redrawn each turn only while nothing is caught, so
    // it keeps its last value after a catch.
    if (turn > 3 && RandomSource.nextFloat() < 0.1f) {
      caught = true
    } else {
      fell = RandomSource.nextFloat() < 0.2f
    }
  }

  companion object {
    private fun finishCatchScene(u0: ScriptSpineActor, event: ActorScript) {
      u0.actor.clearPendingTask()
      u0.finishActivity()
    }

    private fun runToGrandma(g: CatPlayScene, u0: ScriptSpineActor, event: ActorScript) {
      g.cat.trackAnims[0] = ""
      // The cat turns around and is placed 150 units from startX on its new facing side before
      // running to the exit.
      g.cat.direction = DirectionMath.opposite(g.cat.direction)
      g.cat.currentPose = AnimalPose.STAND
      g.cat.worldX = g.startX + DirectionMath.sign(g.cat.direction) * 150f
      g.cat.spine.setAttachment("mouth_slot", "knite_1")
      // On reaching the exit, the mouth item is removed through a callback queued on the arriving
      // script.
      val n = GoTargetActivity(ExitTarget(g.cat) { queueMouthClear(g, it as ScriptSpineActor) })
      n.setMotion("run")
      u0.addNext(n)
    }

    private fun queueMouthClear(g: CatPlayScene, s: ScriptSpineActor) {
      s.addCallbackLater { clearMouth(g, it) }
    }

    private fun clearMouth(g: CatPlayScene, event: ActorScript) {
      g.cat.spine.setAttachment("mouth_slot", "")
    }
  }
}
