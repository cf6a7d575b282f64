/*
 * Runs a feeding scene between the father stork and the nest as a state machine. The order is
 * INIT, then START, then FOOD_IDLE for 0–2 steps, then FEED, then IDLE for 0–3 steps, then FINISH.
 * doStep moves the state. groupA and groupB each queue a BarrierTransition and then the animation
 * for the current state, on the stork script and the nest script respectively. A ticker listener,
 * added in onSetup and removed in onStop, plays random baby sounds at random times until feeding
 * begins.
 */
package stork

import platform.Platform
import animation.transition.BarrierTransition
import animation.transition.IdleTask
import app.script.ScriptSpineActor
import util.RandomUtil
import app.time.AnimationTimer
import script.ActorScript
import text.IndexedNames
import kotlin.random.Random
import app.milking.VillageSceneBase

class StorkBaby(father: Stork, private val nest: Nest) : VillageSceneBase(father, nest) {
    private var state = State.INIT
    private var foodIdleCount = 0;
    private var idleCount = 0;
    private var foodIndex = 0
    private var idleIndex = 0
    private var nextActionTime = 0L
    private var feedStarted = false
    private lateinit var ticker: AnimationTimer

    /**
     * Entering FOOD_IDLE or IDLE picks a random animation index. Staying in the same state does
     * not pass through here, so doStep picks a new index itself.
     */
    private fun onStateEntered(state: State) {
        if (state == State.FOOD_IDLE) {
            foodIndex = Random.nextInt(foodIdleAnims.size)
        }
        if (state == State.IDLE) {
            idleIndex = Random.nextInt(Stork.idleAnimationNames().size)
        }
    }

    private fun computeNextActionTime(): Long {
        val maxTimeToWait = when(state) {
            State.FOOD_IDLE -> 400
            State.FEED -> 250
            else -> 800
        }
        // The result is now plus 100 plus a random share of the maximum wait. In FEED the next
        // sound comes 100–350 later. In FOOD_IDLE it comes 100–500 later, and otherwise 100–900
        // later.
        return Platform.now() + 100 + (maxTimeToWait * Random.nextFloat()).toLong()
    }

    private fun setState(state: State) {
        if(this.state == state) return
        this.state = state

        onStateEntered(state)
    }

    override fun onStop() {
        ticker.changeEvent.removeListener(::tick)
    }

    private fun tick(t: Long) {
        if (Platform.now() > nextActionTime) {
            // Sounds play only in START or FOOD_IDLE, or in FEED until the nest animation fires
            // "feed_start".
            if (state == State.START || state == State.FOOD_IDLE || (state == State.FEED && !feedStarted))  {
                father.soundHelper.playFileSound(RandomUtil.pick(babySounds) + ".ogg", maxGain = 0.2f)
                nextActionTime = computeNextActionTime()
            }
        }
    }

    override fun onSetup() {
        onStateEntered(State.START)
        // The ticker comes from the nest's stage renderer, so the nest must already be on a stage
        // here.
        ticker = nest.requireStage().getRenderer().ticker
        ticker.changeEvent.addListener(::tick)
    }

    override fun groupA(storkScript: ScriptSpineActor) {
        require(storkScript is StorkActor)
        step++
        storkScript.add(BarrierTransition())

        when(state) {
            State.START -> {
                // The stork is put at the landscape start position just before its fly_in track
                // plays.
                storkScript.addCallbackLater { resetWorldPosition(storkScript, it) }
                storkScript.add(storkScript.TrackAnimation(nest, "fly_in"))
            }
            State.FOOD_IDLE -> storkScript.addPlayAnimation(foodIdleAnims[foodIndex])
            State.FEED -> storkScript.addPlayAnimation("feed")
            State.IDLE -> storkScript.addPlayAnimation(Stork.idleAnimationNames()[idleIndex])
            State.FINISH -> {
                storkScript.add(storkScript.TrackAnimation(nest, "fly_out"))
                storkScript.markFinished()
            }
            // INIT has no animation, so doStep must have left INIT before either group is built.
            // groupB has the same rule.
            State.INIT -> throw NotImplementedError()
        }
    }

    override fun groupB(nestScript: ScriptSpineActor) {
        require(nestScript is ScriptStorkNest)
        step++
        nestScript.add(BarrierTransition())

        when(state) {
            State.START -> nestScript.addPlayAnimation("fly_in")
            State.FOOD_IDLE -> nestScript.addPlayAnimation(foodIdleAnims[foodIndex])
            // The feed animation runs as an IdleTask with an event listener, so its "feed_start"
            // event sets feedStarted and ends the baby sounds.
            State.FEED -> nestScript.add(IdleTask("feed").also {it.setEventListener{ onFeedEvent(it) }})
            State.IDLE -> nestScript.addPlayAnimation(Stork.idleAnimationNames()[idleIndex])
            State.FINISH -> {
                nestScript.addPlayAnimation("fly_out")
                nestScript.markFinished()
            }
            State.INIT -> throw NotImplementedError()
        }
    }

    /**
     * For example, with foodIdleCount 2 and idleCount 0, successive steps go from INIT to START to
     * FOOD_IDLE. The next step leaves count 1 and picks a new animation. The one after reaches 0
     * and moves to FEED, then FINISH. A count of 0 skips its state entirely.
     */
    override fun doStep() {
        when(state) {
            State.INIT -> {
                foodIdleCount = Random.nextInt(0, 3)
                idleCount = Random.nextInt(0, 4)
                setState(State.START)
            }
            State.START -> setState(if (foodIdleCount != 0) State.FOOD_IDLE else State.FEED)
            State.FOOD_IDLE ->
            {
                foodIndex = Random.nextInt(foodIdleAnims.size)
                foodIdleCount--
                if(foodIdleCount == 0) {
                    setState(State.FEED)
                }
            }
            State.FEED -> setState(if (idleCount != 0) State.IDLE else State.FINISH)
            State.IDLE -> {
                idleIndex = Random.nextInt(Stork.idleAnimationNames().size)
                idleCount --
                if(idleCount == 0) {
                    setState(State.FINISH)
                }
            }
            State.FINISH -> {}
        }

    }

    private fun resetWorldPosition(storkScript: ScriptSpineActor, script: ActorScript) {
        storkScript.libActor.worldPosition = StorkLandscape.getInitialPositionValue().toVector2()
    }

    private fun onFeedEvent(name: String) {
        if (name == "feed_start") {
            feedStarted = true
        }
    }

    enum class State {
        INIT, START, FOOD_IDLE, FEED, IDLE, FINISH
    }

    companion object {
        /**
         * These are the generated sound names that RandomUtil.pick chooses from; ".ogg" is added
         * when played.
         */
        private val babySounds = IndexedNames.generate("stork_baby_", 5, 1)
        private val foodIdleAnims = IndexedNames.generate("food_idle_", 2, 1)
    }
}
