package app.milking

import spine.actor.SpineActor
import app.script.ScriptSpineActor

/**
 * Couples two scripted actors so each one's thinking callback sees the other through its tags;
 * end() tears the pairing down at most once.
 */
abstract class DualActorScript {
  private var actor1: SpineActor? = null
  private var actor2: SpineActor? = null
  private var startMode: StartMode = StartMode.BOTH

  lateinit var scriptA: ScriptSpineActor
  lateinit var scriptB: ScriptSpineActor

  enum class StartMode { BOTH, A, B, NONE }

  /**
   * Scripts are resolved from the actors' current scripts in start(), so scriptA and scriptB must
   * not be read before start() runs.
   */
  constructor(actorA: SpineActor, actorB: SpineActor) {
    actor1 = actorA
    actor2 = actorB
  }

  constructor(scriptA: ScriptSpineActor, scriptB: ScriptSpineActor, startNow: StartMode) {
    this.scriptA = scriptA
    this.scriptB = scriptB
    startMode = startNow
  }

  var isStarted: Boolean = false
    private set

  var isEnded: Boolean = false
    private set

  @JvmName("endedNow")
  fun isEnded(): Boolean = isEnded

  var isBThinking: Boolean = false
    private set

  private var enabled = true

  protected open fun onSetup() {}

  /**
   * The pairing ends; by default its end under the name some scenes give it (onFinish).
   */
  protected open fun onStop() {
    onFinish()
  }

  protected open fun onFinish() {}

  /**
   * Each side's thinking; by default the step under the name some scenes give it (onStepA/B).
   */
  open fun thinkingA(script: ScriptSpineActor) {
    onStepA(script)
  }

  open fun thinkingB(script: ScriptSpineActor) {
    onStepB(script)
  }

  protected open fun onStepA(script: ScriptSpineActor) {}

  protected open fun onStepB(script: ScriptSpineActor) {}

  /**
   * The script the other side keeps to (B's: the one A plays beside).
   */
  fun getAnchor(): ScriptSpineActor = scriptB

  open fun end() {
    // end() may run only once; a second call fails this check.
    check(!isEnded)
    isEnded = true

    onStop()

    detachScript(scriptA)
    detachScript(scriptB)
  }

  // Resets the actor's depth, releases it from its parent and removes the injected thinking callback
  private fun detachScript(script: ScriptSpineActor) {
    script.actor.setPseudoZ(Float.NaN)
    if (script.actor.hasParentActor()) {
      script.actor.detach()
    }

    // The controller is reset and restarted only when the injected callback was actually removed,
    // so a script that was never injected keeps its state.
    if (script.removeAI(if (script == scriptA) ::thinkingA else ::thinkingB)) {
      script.scriptControllerInstance.reset()

      if (script.isRunning) {
        script.scriptControllerInstance.start()
      }
    }

    script.tags.clear()
  }

  fun start() {
    isStarted = true

    // With the script constructor both actors are null and the scripts passed in are kept.
    actor1?.let { actor1 ->
      actor2?.let { actor2 ->
        scriptA = actor1.sceneScript as ScriptSpineActor
        scriptB = actor2.sceneScript as ScriptSpineActor
      }
    }

    // Clearing first keeps each tag list to exactly the partner script, even if start() ran
    // before.
    scriptA.tags.clear()
    scriptB.tags.clear()

    scriptA.tags.add(scriptB)
    scriptB.tags.add(scriptA)

    onSetup()

    scriptA.injectAI(this, ::thinkingA)
    scriptB.injectAI(this, ::thinkingB)

    // A side that finishes while it still thinks in the pairing ends the whole pairing; one handed
    // back before (extractAI) is only detached.
    scriptA.onFinish.add {
      isBThinking = scriptB.isThinkingInjected

      if (!isEnded) {
        if (scriptA.isThinkingInjected) {
          end()
        } else {
          detachScript(scriptA)
        }
      }
    }

    scriptB.onFinish.add {
      isBThinking = scriptB.isThinkingInjected

      if (!isEnded) {
        if (isBThinking) {
          end()
        } else {
          detachScript(scriptB)
        }
      }
    }

    // NONE leaves both controllers untouched, so something else must start them.
    when (startMode) {
      StartMode.BOTH -> {
        scriptA.scriptControllerInstance.reset()
        scriptB.scriptControllerInstance.reset()
        scriptA.scriptControllerInstance.start()
        scriptB.scriptControllerInstance.start()
      }
      StartMode.A -> {
        scriptA.scriptControllerInstance.reset()
        scriptA.scriptControllerInstance.start()
      }
      StartMode.B -> {
        scriptB.scriptControllerInstance.reset()
        scriptB.scriptControllerInstance.start()
      }
      else -> {
        // Intentional no-op: start mode is NONE
      }
    }
  }
}
