/*
 * Runs a turn-based play between grandma and the cat by the tree, with grandma as side A and the
 * cat as side B of the two-actor base. Each thinking call advances step, and each even step runs
 * onStep first. onStep may roll a catch (after turn 3) or a fall for the coming turn. Both sides
 * then queue start, default, fall, catch or end animations from the bow folder named after their
 * partner. Catch and end queue the finish callback. A catch also sends the cat running off with an
 * attachment in its mouth slot.
 */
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
import village.cat.Cat
import village.cat.CatActorBase
import script.ActorScript

class CatPlayScene(private val grandma: Grandma, private val cat: Cat) : VillageSceneBase(grandma, cat) {

  val sceneName = "cat_play_grandma"

  /**
   * Drawn once per scene. For example, 6 means steps 12 and 13 (turn 6) queue the end animations
   * unless a catch came first.
   */
  private val maxTurns = RandomSource.nextInt(4, 10)
  private val startNodeId = 0
  private val treeLevel: WalkLevel
    get() = scene.walkLevels.getLevel(WalkLevel.LevelId.TREE)
  /**
   * 100 units left of the first node; the cat starts here and runCatOff places it relative to
   * this point.
   */
  private val startX: Float
    get() = scene.nav.getNode(startNodeId).getBounds().getPosition()[0] - 100f
  /**
   * Rerolled on every onStep that does not set caught, so a fall lasts only one turn.
   */
  private var fell = false
  /**
   * Never reset once true, so every later thinking call on either side takes the catch branch;
   * turn 0 is still checked before it.
   */
  private var caught = false

  /**
   * Grandma's placement is node 0, facing 1. Her z offset is the tree level's z minus the node's y
   * plus 1, so node y plus offset lands one unit past the tree level.
   */
  inner class CatPlayStartState : LevelActorBase() {

    init {
      val node = startNodeId
      setNodeId(node)
      setXOffset(0f)
      setZOffset(treeLevel.getZ() - scene.nav.getNode(node).getBounds().getPosition()[1] + 1)
      setDirection(1)
      setFixedLevel(true)
    }

    override fun createScript(): ActorScript {
      return object : MilkCarrierActor("goCatPlay") {
        override fun canKeepBaseAnim(baseAnim: String): Boolean {
          return false
        }

        override fun begin() {
          // If both actors already run the scene, grandma does one of two things. While the cat is
          // still heading here, she holds track 0's frame and adds a delay of 100. Otherwise she
          // waits on the cat's animation controller and then sets this scene as the interaction.
          // If either actor is not in the scene, she idles, walks to a fixed-level target and
          // continues.
          if (grandma.isActivityRunning(sceneName) && cat.isActivityRunning(sceneName)) {
            if (cat.goingActivity == sceneName) {
              add(SetAnimationFrameCommand(actor.trackAnims[0]))
              addDelay(100)
            } else {
              add(ActorScript.Wait(cat.animationController))
              addCallbackLater({ startScene(this@CatPlayScene, it) })
            }
          } else {
            addPlayAnimation("idle/45")
            val target = ScriptTarget()
            target.setFixedLevel(true)
            addScript(GoToTargetCommand(target))
            add(ContinueTransition())
          }
        }

        private fun startScene(
          scene: app.milking.CatPlayScene,
          event: ActorScript
        ) {
          setInteraction(scene)
        }

        override fun update() {
          grandma.enterGoingActivityIfAny()
        }
      }
    }

  }

  /**
   * The cat's placement is startX on the tree level, facing direction 2, with its direction
   * adjusted.
   */
  inner class CatPlayTargetState : TargetAnimalScript(WalkLevel.LevelId.TREE) {
    init {
      setX(startX)
      setZ(scene.walkLevels.getLevel(getLevelId()).getZ())
      setDirection(2)
      setFixedLevel(true)
      setAdjustDirection(true)
    }

    override fun createScript(): CatActorBase {
      return object : CatActorBase() {
        override fun begin() {
          // With both actors in the scene, nothing is queued when grandma's current activity is
          // already this scene; otherwise the cat waits. If either actor is not in the scene, the
          // script stops.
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
          // Resets the cat's activity on every detach, whichever branch begin took.
          owner.resetActivity()
        }

        override fun update() {
          owner.enterGoingActivityIfAny()
        }
      }
    }
  }

  /**
   * Each side plays the folder named after its partner. Any other actor name makes getValue throw
   * NoSuchElementException.
   */
  private fun bowAnim(actor: SpineActor): String {
    return mapOf(
      "grandma" to "cat/bow",
      "cat" to "grandma/bow",
    ).getValue(actor.requireName())
  }

  private fun queueFinishAction(script: ScriptSpineActor) {
    script.addCallbackLater { finishCatchScene(script, it) }
  }

  override fun onStop() {
    cat.spine.setAttachment("mouth_slot", "")
  }

  /**
   * Grandma's turn. When the new step is even, onStep runs before these branches, so caught and
   * fell already hold for this turn. Turn 0 starts without blending. A catch or the last turn
   * queues the finish callback after its animation. A fall picks fall or fall_laugh with even
   * odds.
   */
  override fun thinkingA(s: ScriptSpineActor) {
    require(s is MilkCarrierActor)
    val anim = bowAnim(s.actor)
    step = step + 1
    if (turn == 0) {
      s.addPlayAnimationBlendless("$anim/start")
    } else if (caught) {
      s.add(BarrierTransition())
      s.addPlayAnimation("$anim/catch")
      queueFinishAction(s)
    } else if (turn >= maxTurns) {
      s.add(BarrierTransition())
      s.addPlayAnimation("$anim/end")
      queueFinishAction(s)
    } else {
      if (fell) {
        s.add(BarrierTransition())
        s.addPlayAnimation("$anim/" + if (RandomSource.nextFloat() < 0.5f) "fall" else "fall_laugh")
      } else {
        s.add(BarrierTransition())
        s.addPlayAnimation("$anim/default")
      }
    }
  }

  /**
   * Mirrors grandma's side, but every animation is blendless, turn 0 forces the standing pose, and
   * a fall always plays fall.
   */
  override fun thinkingB(s: ScriptSpineActor) {
    require(s is CatActorBase)
    val anim = bowAnim(s.actor)
    step = step + 1
    if (turn == 0) {
      s.setPose(AnimalPose.STAND)
      s.addPlayAnimationBlendless("$anim/start")
    } else if (caught) {
      s.add(BarrierTransition())
      s.addPlayAnimationBlendless("$anim/catch")
      // runCatOff queues the run-off as the next activity, then ContinueTransition and the
      // finish callback follow.
      s.addCallbackLater { runCatOff(this, s, it) }
      s.add(ContinueTransition())
      queueFinishAction(s)
    } else if (turn >= maxTurns) {
      s.add(BarrierTransition())
      s.addPlayAnimationBlendless("$anim/end")
      queueFinishAction(s)
    } else {
      if (fell) {
        s.add(BarrierTransition())
        s.addPlayAnimationBlendless("$anim/fall")
      } else {
        s.add(BarrierTransition())
        s.addPlayAnimationBlendless("$anim/default")
      }
    }
  }

  /**
   * For example, step 8 gives turn 4, the first turn that can roll a catch (10%). Otherwise a 20%
   * fall is rolled for the turn.
   */
  override fun onStep() {
    if (turn > 3 && RandomSource.nextFloat() < 0.1f) {
      caught = true
    } else {
      fell = RandomSource.nextFloat() < 0.2f
    }
  }

  /**
   * These helpers live in the companion, so each takes the scene or script as a parameter instead
   * of using the instance.
   */
  companion object {
    private fun finishCatchScene(script: ScriptSpineActor, event: ActorScript) {
      script.actor.clearPendingTask()
      script.finishActivity()
    }

    private fun runCatOff(scene: CatPlayScene, script: ScriptSpineActor, event: ActorScript) {
      // Worked example: with node 0 at x 500, startX is 400. After the flip, a sign of 1 puts the
      // cat at 550 and a sign of -1 at 250.
      scene.cat.trackAnims[0] = ""
      scene.cat.direction = DirectionMath.opposite(scene.cat.direction)
      scene.cat.currentPose = AnimalPose.STAND
      scene.cat.worldX = scene.startX + DirectionMath.sign(scene.cat.direction) * 150f
      scene.cat.spine.setAttachment("mouth_slot", "knite_1")
      // The exit target's callback queues clearMouth on that script, so the attachment is removed
      // after the run-off. onStop also clears it when the scene stops.
      val runOff = GoTargetActivity(ExitTarget(scene.cat) { queueMouthClear(scene, it as ScriptSpineActor) })
      runOff.setMotion("run")
      script.addNext(runOff)
    }

    private fun queueMouthClear(scene: CatPlayScene, s: ScriptSpineActor) {
      s.addCallbackLater { clearMouth(scene, it) }
    }

    private fun clearMouth(scene: CatPlayScene, event: ActorScript) {
      scene.cat.spine.setAttachment("mouth_slot", "")
    }
  }
}
