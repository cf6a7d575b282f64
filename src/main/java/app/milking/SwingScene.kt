/*
 * Plays a swing scene on the apple tree, with grandpa as side A and grandma as side B. Each
 * thinking call bumps step. On even steps onStep decides whether the turn equals the drawn mega
 * turn; from then on isMega switches both sides to the mega loop and finish. Grandpa's side queues
 * SwingAnimationAction tasks that also set the tree's spine animation, while grandma plays the
 * matching animations on herself. onSetup attaches grandma to the tree's behind_trunk slot. Her
 * finish callback or onStop detaches her.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.ContinueTransition
import animation.transition.IdleTask
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.grandpa.Grandpa
import app.grandpa.GrandpaActivity
import app.script.AppleTreeActor
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.ScriptTarget
import app.walk.WalkLevel
import random.RandomSource
import village.action.GoToTargetCommand
import script.ActorScript

class SwingScene : VillageSceneBase {
  val sceneName = "swings"
  /**
   * Both placement states face this direction.
   */
  var swingDirection = 1
    private set
  private var pathType = WalkLevel.LevelId.TREE
  private val swingNodeId = 8

  val grandpa: Grandpa
  val grandma: Grandma

  val tree: AppleTreeActor
    get() = scene.tree

  /**
   * The turn at which both sides queue their finish. For example, 8 means steps 16 and 17.
   */
  private val finishCount = RandomSource.nextInt(3, 15)
  private var finishAnim = "swings/finish"
  private var finishMegaAnim = "swings/finish_mega"
  // turn at which the swing goes mega, or -1 for none
  private val megaTurn = if (RandomSource.nextFloat() < 0.5f) finishCount / 2 else -1
  /**
   * True only during the turn equal to megaTurn. onStep recomputes it only on even steps, so the
   * odd step of that turn sees it too.
   */
  private var atPeak = false
  /**
   * Latches at the mega turn and stays set for the rest of the scene, switching defaultAnim and
   * the finish choice.
   */
  private var isMega = false

  /**
   * When not mega, this yields finishAnim as picked in onSetup.
   */
  private val finishAnimNow: String
    get() = if (isMega) {
      "swings/finish_mega"
    } else {
      finishAnim
    }

  private val defaultAnim: String
    get() = if (isMega) {
      "swings/default_mega"
    } else {
      "swings/default"
    }

  /**
   * Approach spot for the grandma script role; if both actors already run this scene it only idles,
   * otherwise it walks to a fixed-level target and continues.
   */
  inner class SwingApproachState : LevelActorBase() {

    init {
      setDirection(swingDirection)
      setNodeId(swingNodeId)
      setZOffset(-1f)
      setFixedLevel(true)
    }

    override fun createScript(): ActorScript {
      return object : MilkCarrierActor("go") {
        override fun canKeepBaseAnim(baseAnim: String): Boolean {
          return false
        }

        override fun begin() {
          val scriptName = this@SwingScene.sceneName
          if (owner.isActivityRunning(scriptName) && grandpa.isActivityRunning(scriptName)) {
            if (grandpa.goingActivity == this@SwingScene.sceneName) {
              addPlayAnimation("idle/0")
            }
          } else {
            val target = ScriptTarget()
            target.setFixedLevel(true)
            addScript(GoToTargetCommand(target))
            add(ContinueTransition())
          }
        }

        override fun update() {
          owner.enterGoingActivityIfAny()
        }
      }
    }

  }

  /**
   * Grandpa's placement on the swing node, with z offset +1 against the approach state's -1.
   */
  inner class SwingReturnState : LevelActorBase() {

    init {
      setNodeId(swingNodeId)
      setZOffset(1f)
      setDirection(swingDirection)
      setFixedLevel(true)
    }

    override fun createScript(): ActorScript {
      return object : GrandpaActivity("grandpa_swings") {
        private fun startScene(scene: SwingScene, event: ActorScript) {
          setInteraction(scene)
        }

        override fun canKeepBaseAnim(baseAnim: String): Boolean {
          return false
        }

        override fun begin() {
          val scriptName = this@SwingScene.sceneName
          // If both actors are in the scene, grandpa scratches his head while grandma is still
          // heading here, or else later sets this scene as the interaction. If either actor is not
          // in the scene, he walks to a fixed-level target and continues.
          if (owner.isActivityRunning(scriptName) && grandma.isActivityRunning(scriptName)) {
            if (grandma.goingActivity == this@SwingScene.sceneName) {
              addPlayAnimation("mini_scene/scratch_head")
            } else {
              addCallbackLater { startScene(this@SwingScene, it) }
            }
          } else {
            val target = ScriptTarget()
            target.setFixedLevel(true)
            addScript(GoToTargetCommand(target))
            add(ContinueTransition())
          }
        }

        override fun update() {
          owner.enterGoingActivityIfAny()
        }
      }
    }

  }

  /**
   * An idle task that, on start, also sets the tree's spine animation, so the swing moves with
   * each step grandpa queues.
   */
  inner class SwingAnimationAction(private val animName: String) : IdleTask(animName) {
    private var overrideAnim: String? = null

    fun setOverrideAnim(anim: String?) {
      overrideAnim = anim
    }

    override fun start() {
      super.start()
      // When set, the override wins. In the finish branch, IdleTask gets the chosen finish name
      // while the tree shows swings/finish or swings/finish_mega.
      tree.spine.setAnimation(overrideAnim ?: animName)
    }

  }

  /**
   * Grandpa is side A and grandma side B, matching the require checks in thinkingA and thinkingB.
   */
  constructor(grandpa: Grandpa, grandma: Grandma) : super(grandpa, grandma) {
    this.grandpa = grandpa
    this.grandma = grandma
  }

  override fun onStop() {
    // Guarded because detachGrandmaAndFinish may already have detached her on the finish turn.
    if (tree.hasAttachment(grandma)) {
      tree.detachActor(grandma)
    }
    tree.spine.setAnimation("idle")
  }

  override fun onSetup() {
    tree.setSwing(true)
    // Each variant pair is picked with even odds on every setup, overwriting the initial values.
    finishAnim = if (RandomSource.nextBoolean()) "swings/finish2" else "swings/finish"
    finishMegaAnim = if (RandomSource.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"

    // Grandma rides the tree through the behind_trunk slot for the whole scene;
    // detachGrandmaAndFinish or onStop releases her.
    tree.attachToSlot(grandma, "behind_trunk", "behind_trunk")
  }

  private fun finishScene(script: ScriptSpineActor, event: ActorScript) {
    script.actor.clearPendingTask()
    script.finishActivity()
  }

  /**
   * Grandpa drives the tree. Turn 0 starts the swing, and the finish turn plays a finish and then
   * ends the activity. The mega turn plays the transition, and any other turn plays defaultAnim.
   */
  override fun thinkingA(s: ScriptSpineActor) {
    require(s is GrandpaActivity)
    step = step + 1
    if (turn == 0) {
      s.add(BarrierTransition())
      s.add(SwingAnimationAction("swings/start"))
    } else if (turn >= finishCount) {
      s.add(BarrierTransition())
      if (isMega) {
        val action = SwingAnimationAction(finishMegaAnim)
        action.setOverrideAnim("swings/finish_mega")
        s.add(action)
      } else {
        val action = SwingAnimationAction(finishAnim)
        action.setOverrideAnim("swings/finish")
        s.add(action)
      }
      s.addCallbackLater { finishScene(s, it) }
    } else {
      if (atPeak) {
        s.add(BarrierTransition())
        s.add(SwingAnimationAction("swings/default_to_mega"))
      } else {
        s.add(BarrierTransition())
        s.add(SwingAnimationAction(defaultAnim))
      }
    }
  }

  private fun ignoreEvent(event: ActorScript) {
  }

  /**
   * Detaches grandma from the tree before ending the activity, so the check in onStop finds her
   * already detached.
   */
  private fun detachGrandmaAndFinish(scene: SwingScene, script: ScriptSpineActor, event: ActorScript) {
    scene.tree.detachActor(scene.grandma)
    script.actor.clearPendingTask()
    script.finishActivity()
  }

  /**
   * Grandma plays the same sequence on herself, with a no-op callback on turn 0. At the finish she
   * takes finishMegaAnim or finishAnim, both chosen in onSetup, and is then detached.
   */
  override fun thinkingB(s: ScriptSpineActor) {
    require(s is MilkCarrierActor)
    step = step + 1
    if (turn == 0) {
      s.add(BarrierTransition())
      s.addCallbackLater { ignoreEvent(it) }
      s.addPlayAnimation("swings/start")
    } else if (turn >= finishCount) {
      s.add(BarrierTransition())
      val anim = if (isMega) {
        finishMegaAnim
      } else {
        finishAnimNow
      }
      s.addPlayAnimation(anim)
      s.addCallbackLater { detachGrandmaAndFinish(this, s, it) }
    } else {
      if (atPeak) {
        s.add(BarrierTransition())
        s.addPlayAnimation("swings/default_to_mega")
      } else {
        s.add(BarrierTransition())
        s.addPlayAnimation(defaultAnim)
      }
    }
  }

  /**
   * Runs on even steps only. For example, megaTurn 4 makes step 8 set atPeak and isMega; step 10
   * clears atPeak while isMega stays set.
   */
  override fun onStep() {
    atPeak = megaTurn != -1 && turn == megaTurn
    if (atPeak) {
      check(megaTurn < finishCount)
      isMega = true
    }
  }
}
