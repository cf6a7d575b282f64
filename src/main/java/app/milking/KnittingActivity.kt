/*
 * Runs a knitting scene on a bench for two actors: grandma is driven by thinkingA and the cat by
 * thinkingB. onStep picks a Mode for each round at random until turn passes maxIterations. Each
 * thinking method then queues that round's clips for its actor after a BarrierTransition, building
 * clip names from the CHARACTER_ANIMS prefix found by the actor's name. SitOnBenchTask brings the
 * cat to bench node 34 and returns a script that sits it there and enters the activity. The script
 * walks the cat off once either actor leaves the activity or the mode reaches FINISH.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.MoveTo
import app.animal.AnimalPose
import app.animal.TargetAnimalScript
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.script.CharacterId
import app.script.ScriptSpineActor
import app.walk.WalkLevel.LevelId
import util.RandomUtil
import geom.Vector2
import util.DirectionMath
import random.RandomSource
import village.ActorPositions
import village.cat.Cat
import village.cat.CatActorBase

class KnittingActivity(private val grandma: Grandma, cat: Cat) : VillageSceneBase(grandma, cat) {
	val activityId = "activity_knit"
	var mode = Mode.LOOP
		private set

	@JvmName("activityIdOf")
	fun getActivityId(): String = activityId

	@JvmName("modeOf")
	fun getMode(): Mode = mode


	/**
	 * Number of tangled_loop clips queued between tangled_start and tangled_end in a PLAY_TANGLED
	 * round.
	 */
	private var tangledLoops = 1

	private val maxIterations = 10

	/**
	 * Queues grandma's clips for the current mode; getValue throws NoSuchElementException when the
	 * actor's name has no CHARACTER_ANIMS entry.
	 */
	override fun thinkingA(script: ScriptSpineActor) {
		require(script is MilkCarrierActor)
		val animName = CHARACTER_ANIMS.getValue(script.actor.requireName())
		step++
		script.add(BarrierTransition())
		when (mode) {
			Mode.FINISH -> {
				script.extractAI()
			}
			Mode.LOOP -> {
				script.addPlayAnimation("bench/knitting/default")
			}
			Mode.PLAY_EASY -> {
				script.addPlayAnimationBlendless(animName + "/play_easy")
			}
			Mode.PLAY_HARD -> {
				script.addPlayAnimationBlendless(animName + "/clew_playing")
			}
			Mode.PLAY_TANGLED -> {
				script.addPlayAnimationBlendless(animName + "/tangled_start")
				for (i in 0 until tangledLoops) {
					script.addPlayAnimationBlendless(animName + "/tangled_loop")
				}
				script.add(BarrierTransition())
				script.addPlayAnimationBlendless(animName + "/tangled_end")
				// After the tangle, grandma's clips restart with bench/start and
				// bench/knitting/start, which thinkingB does not queue for the cat.
				script.addPlayAnimationBlendless("bench/start")
				script.addPlayAnimationBlendless("bench/knitting/start")
			}
		}
	}

	/**
	 * Same shape as thinkingA, but for the cat: LOOP uses the cat's own default clip, and the
	 * tangle ends without the bench restart clips.
	 */
	override fun thinkingB(script: ScriptSpineActor) {
		require(script is CatActorBase)
		val animName = CHARACTER_ANIMS.getValue(script.actor.requireName())
		step++
		script.add(BarrierTransition())
		when (mode) {
			Mode.FINISH -> {
				script.extractAI()
			}
			Mode.LOOP -> {
				script.addPlayAnimation(animName + "/default")
			}
			Mode.PLAY_EASY -> {
				script.addPlayAnimationBlendless(animName + "/play_easy")
			}
			Mode.PLAY_HARD -> {
				script.addPlayAnimationBlendless(animName + "/clew_playing")
			}
			Mode.PLAY_TANGLED -> {
				script.addPlayAnimationBlendless(animName + "/tangled_start")
				for (i in 0 until tangledLoops) {
					script.addPlayAnimationBlendless(animName + "/tangled_loop")
				}
				script.add(BarrierTransition())
				script.addPlayAnimationBlendless(animName + "/tangled_end")
			}
		}
	}

	/**
	 * Draws the next mode. Once turn exceeds maxIterations (11 or more), the mode stays FINISH, so
	 * both thinking methods call extractAI and the bench script sends the cat away.
	 */
	override fun onStep() {
		if (turn > maxIterations) {
			mode = Mode.FINISH
			return
		}
		mode = Mode.LOOP
		// Uses two separate draws. With uniform values this gives 10% tangled, then 0.9 × 0.3 =
		// 27% hard or easy chosen by RandomUtil, leaving 63% LOOP.
		if (RandomSource.nextFloat() < 0.1f) {
			mode = Mode.PLAY_TANGLED
		} else if (RandomSource.nextFloat() < 0.3f) {
			mode = RandomUtil.pick(arrayOf(Mode.PLAY_HARD, Mode.PLAY_EASY))
		}
	}

	/**
	 * Walk target for the cat: node 34 on the bench level, with an x offset of grandma's own
	 * offset plus benchOffset's −110, and a z offset of 65.
	 */
	inner class SitOnBenchTask : TargetAnimalScript(LevelId.BENCH) {

		init {
			nodeId = 34
			xOffset = ActorPositions.offsets.getValue(CharacterId.GRANDMA) + benchOffset.data[0]
			zOffset = benchOffset.data[1] + 65f
			direction = 2
			fixedLevel = true
			adjustDirection = true
		}

		override fun createScript(): CatActorBase {
			return object : CatActorBase() {
				override fun think() {
					val grandma = this@KnittingActivity.grandma
					val animName = CHARACTER_ANIMS.getValue(cat.requireName())

					// While both actors run this activity and the mode isn't FINISH, the cat stays
					// seated. It starts its own default loop only when grandma's current activity
					// is not this one.
					if (grandma.isActivityRunning(activityId) && cat.isActivityRunning(activityId) && mode != Mode.FINISH) {
						check(cat.activity == activityId)
						if (grandma.activity == activityId) return
						startScript(object : CatActorBase() {
							override fun think() {
								addPlayAnimation(animName + "/default")
							}
						})
					} else {
						// The cat is out of the knitting (else it would think again in it, walking on).
						cat.resetActivity()
						add(MoveTo(Vector2(cat.worldX + DirectionMath.sign(cat.direction) * 100, levelMap.getLevel(LevelId.BENCH).worldZ)))
						endPlanning()
					}
				}

				override fun detach() {
					// NaN clears the pseudo depth that onStart set, once the script detaches.
					cat.pseudoZ = Float.NaN
				}

				override fun onStart() {
					val benchNode = this@KnittingActivity.navGraph.getNode(this@SitOnBenchTask.nodeId)
					// Draws the cat one unit in front of the bench node's depth.
					cat.pseudoZ = benchNode.position.data[1] - 1
					// With flag 1 the sit pose is set at once; otherwise the sit animation plays.
					if (hasFlag(1)) {
						cat.currentPose = AnimalPose.SIT
					} else {
						playPose(AnimalPose.SIT)
					}
					if (cat.goingActivity == null) throw IllegalStateException("cat has no goingActivity")
					// Entering the activity is deferred to a later callback, and the check fails
					// if the cat was disposed in the meantime.
					addCallbackLater {
						check(!cat.isDisposed)
						cat.enterGoingActivity()
					}

				}
			}
		}
	}

	companion object {
		private val benchOffset = Vector2(-110f, 0f)
	}

	enum class Mode {
		LOOP,
		FINISH,
		PLAY_HARD,
		PLAY_EASY,
		PLAY_TANGLED
	}
}

/**
 * Maps actor names to clip prefixes for both thinking methods and the bench script.
 */
private val CHARACTER_ANIMS = mapOf("grandma" to "cat/knitting", "cat" to "grandma/knitting")
