/*
 * Stages a fight between two cats: onStep moves a phase from IDLE through START, LOOP and FINAL to
 * END, drawing the outcome as it leaves LOOP. The two thinking callbacks take turns on the shared
 * step counter. At END each cat is placed for the outcome and either runs off or settles, then
 * finishes. The inner behaviors place the cats face to face and hand them into the scene once both
 * run the fight activity.
 */
package app.milking

import animation.transition.IdleTask
import animation.transition.FinishTransition
import app.animal.AnimalPose
import app.animal.GoTargetActivity
import behavior.WaitScript
import util.DirectionMath
import random.RandomSelector
import rs.core.severe
import script.ActorScript
import sound.SoundTrack
import village.cat.Cat
import village.cat.ScriptCat
import app.script.ExitTarget
import app.script.LevelActorBase
import app.script.ScriptSpineActor

class CatFightScript(
  val cat1: Cat,
  val cat2: Cat
) : VillageSceneBase(cat1, cat2) {
  enum class Phase {
    IDLE,
    START,
    LOOP,
    FINAL,
    END
  }

  companion object

  val fightName = "cat_fight"

  private var phase = Phase.IDLE
  /**
   * Like startX, this is read once from cat1 at construction, so the END placements and the second
   * cat's spot are measured from these values and not from cat1's later ones.
   */
  val direction = cat1.direction
  private var resultAnim = "scene/cats_fight/win_orange"

  val startX = cat1.worldX

  val firstCatLevelId
    get() = cat1.sceneLevelId

  lateinit var soundFight: SoundTrack

  override fun onSetup() {
    cat2.setVisible(false)
    soundFight = scene.soundManager.createTrack("village/cat_fight.ogg")
    soundFight.play()
  }

  override fun thinkingA(script: ScriptSpineActor) {
    require(script is ScriptCat)

    // A acts only on odd steps and B only on even ones, and each bumps step, so from step 0 only B
    // can act, making it 1, after which only A can act, making it 2.
    if (step % 2 != 0) {
      step += 1

      when (phase) {
        Phase.START -> {
          script.soundController.play(soundFight, volume = 0.5f)
          script.enqueue(IdleTask("scene/cats_fight/start"))
          return
        }
        Phase.LOOP -> {
          script.enqueue(IdleTask("scene/cats_fight/loop"))
          return
        }
        Phase.FINAL -> {
          script.enqueue(IdleTask(resultAnim))
          return
        }
        Phase.END -> {
          // The first cat leaves the pairing as its end starts (its finish only detaches it), so the
          // second cat's end, thought a turn later, is not dropped; the second cat's finish ends it.
          script.extractAI()
          // For a black win the first cat turns round and is put 400 units out, for a draw 172.
          // For example, with startX 100 and the new direction's sign +1, a black win puts it at
          // 500. It then runs to its exit, and a later callback stops it and finishes.
          if (resultAnim == "scene/cats_fight/win_black" || resultAnim == "scene/cats_fight/win_draw") {
            cat1.direction = DirectionMath.opposite(cat1.direction)
            val dist = if (resultAnim == "scene/cats_fight/win_black") 400f else 172f
            cat1.worldX = startX + DirectionMath.sign(cat1.direction) * dist

            cat1.trackAnims[0] = ""
            cat1.currentPose = AnimalPose.STAND

            val movement = GoTargetActivity(
              ExitTarget(cat1)
            )
            movement.setMotion("run")
            script.enqueueActivity(movement)

            fun stopAfterFight(it: ActorScript) {
              script.actor.stop()
              script.finish()
            }

            script.addCallbackLater(::stopAfterFight)
          } else {
            cat1.currentPose = AnimalPose.STAND
            cat1.playAnimation("idle/default")

            script.actor.stop()
            script.finish()
          }
          return
        }
        else -> {}
      }
    }
  }

  inner class FirstCatBehavior : LevelActorBase(
    startX, firstCatLevelId
  ) {
    init {
      setDirection(this@CatFightScript.direction)
      setBlocking(true)
      setFixedLevel(true)
    }

    override fun createScript(): ActorScript = object : ScriptCat() {
      // When both cats run the fight activity, the first cat waits while the second is still
      // heading into it. Otherwise it cancels the second cat's active script, sits, and enters the
      // scene after the sit. If the two are not both fighting, it walks to its exit.
      override fun stepFight() {
        if (cat1.isActivityRunning(fightName) &&
          cat2.isActivityRunning(fightName)
        ) {
          if (cat2.goingActivity == fightName) {
            switchScript(WaitScript())
          } else {
            val action = cat2.activeScript()
            if (action != null && action.isActive) {
              action.cancel()
            }
            playPose(AnimalPose.SIT)

            fun continueAfterSit(it: ActorScript) {
              enterScene(this@CatFightScript)
            }

            addCallbackLater(::continueAfterSit)
          }
        } else {
          enqueueActivity(GoTargetActivity(ExitTarget(cat)))
        }
      }

      override fun onExit() {
        cat1.finishActivity()
      }
    }
  }

  inner class SecondCatBehavior : LevelActorBase(
    startX + DirectionMath.sign(direction) * 76f, firstCatLevelId
  ) {
    init {
      setDirection(DirectionMath.opposite(this@CatFightScript.direction))
      setBlocking(true)
      setFixedLevel(true)
    }

    override fun createScript(): ActorScript = object : ScriptCat() {
      override fun stepFight() {
        if (cat1.isActivityRunning(fightName) && cat2.isActivityRunning(fightName)) {
          // The second cat waits while the first is not yet in the fight activity; once the first
          // cat is in it, any still-active script of the first cat is cancelled.
          if (cat1.currentActivity != fightName) {
            switchScript(WaitScript())
            return
          }
          val action = cat1.activeScript()
          if (action != null && action.isActive) {
            action.cancel()
          }
        }
      }

      override fun onExit() {
        cat2.finishActivity()
      }
    }
  }

  override fun onStep() {
    when (phase) {
      Phase.START -> phase = Phase.LOOP
      Phase.LOOP -> {
        // The weights are 0.5, 0.2 and 0.2 for orange, black and draw, and the pick is kept in
        // resultAnim for FINAL and END.
        resultAnim = RandomSelector(
          arrayOf(
            0.5f to "scene/cats_fight/win_orange",
            0.2f to "scene/cats_fight/win_black",
            0.2f to "scene/cats_fight/win_draw"
          )
        ).select()

        phase = Phase.FINAL
      }
      Phase.FINAL -> phase = Phase.END
      Phase.END -> {}
      Phase.IDLE -> phase = Phase.START
    }
  }

  override fun thinkingB(s: ScriptSpineActor) {
    require(s is ScriptCat) { severe("not ScriptCat, s=$s") }

    if (step % 2 == 0) {
      step += 1

      if (phase == Phase.END) {
        cat2.setVisible(true)

        // On a black win the second cat is put 120 units out along its own direction and sent
        // running to its exit at speed 500.
        if (resultAnim == "scene/cats_fight/win_black") {
          cat2.trackAnims[0] = ""
          cat2.currentPose = AnimalPose.STAND
          cat2.worldX = startX + DirectionMath.sign(cat2.direction) * 120f
          cat2.setSpeed(500f)

          val movement = GoTargetActivity(
            ExitTarget(cat2)
          )
          movement.setMotion("run")
          s.enqueueActivity(movement)
        } else {
          cat2.trackAnims[0] = ""
          cat2.currentPose = AnimalPose.STAND
          // On an orange win the second cat faces the same way as the first cat and goes 239 units
          // out; on a draw it faces the other way and goes 235 units out.
          cat2.direction =
            if (resultAnim == "scene/cats_fight/win_orange") cat1.direction
            else DirectionMath.opposite(cat1.direction)
          val dist = if (resultAnim == "scene/cats_fight/win_orange") 239f else 235f
          cat2.worldX = startX + DirectionMath.sign(cat2.direction) * dist

          val movement = GoTargetActivity(
            ExitTarget(cat2)
          )
          movement.setMotion("run")
          s.enqueueActivity(movement)
        }

        // After the queued run, the second cat stops, finishes and is disposed.
        fun completeFight(it: ActorScript) {
          s.actor.stop()
          s.enqueue(FinishTransition())
          cat2.dispose()
        }

        s.addCallbackLater(::completeFight)
      }
    }
  }

  override fun onStop() {
    soundFight.stop()
  }
}
