/*
 * Stages a snowball fight between grandpa (thinkingA, GrandpaSnowballTask) and grandma (thinkingB,
 * GrandmaSnowballTask). randomizeSetup picks the facing and placement from which both tasks derive
 * their nav nodes and offsets. The two thinking methods take turns by the parity of step. On turn
 * 0 grandpa backs into position and grandma opens with a throw. On later turns they play paired
 * clips from currentSequence at playIndex: grandpa plays the first clip of each pair and grandma
 * the second. onStep advances playIndex, switches from variant 0 to variant 1 or 2, and clears the
 * sequence when that variant ends. After that each actor runs off, and grandpa's script ends the
 * activity.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.FinishTransition
import animation.transition.MoveTo
import animation.transition.SetAnimationFrameCommand
import animation.transition.SetModeCommand
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.grandpa.Grandpa
import app.grandpa.GrandpaActivity
import app.script.DefaultTarget
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import app.walk.WalkLevel
import app.walk.WalkLevel.LevelId
import village.action.ActorUtil
import village.action.GoToTargetCommand
import geom.Vector2
import util.DirectionMath
import random.RandomSelector
import random.RandomSource

class SnowballActivity(private val grandpa: Grandpa, val grandma: Grandma) : VillageSceneBase(grandpa, grandma) {
	/**
	 * Index into currentSequence, advanced by onStep once turn is past 1.
	 */
	private var playIndex = 0

	private var variantIndex = 0

	val activityName = "snowball"

	var grandpaDirection = 2
		private set

	private var placement = LevelId.ABOVE_ROAD

	val placementLevel: WalkLevel
		get() = scene.walkLevels.get(placement)

	/**
	 * Decided once per instance by nextFloat() < 0.5. It picks the follow-up variant and how each
	 * actor leaves.
	 */
	private val flipDirection = RandomSource.nextFloat() < 0.5f

	/**
	 * For each variant, an array of (grandpa clip, grandma clip) pairs, one pair per turn.
	 * Variants 0 and 1 hold five pairs and variant 2 holds four.
	 */
	private val sequenceMap = mapOf(
		2 to arrayOf("play_snowballs/throw" to "play_snowballs/throw", "play_snowballs/tease" to "play_snowballs/miss_fatality", "play_snowballs/throw2" to "play_snowballs/tease2", "play_snowballs/final2" to "play_snowballs/final2"),
		1 to arrayOf("play_snowballs/tease2" to "play_snowballs/throw", "play_snowballs/miss_fatality" to "play_snowballs/sad", "play_snowballs/throw" to "play_snowballs/throw", "play_snowballs/miss2" to "play_snowballs/throw", "play_snowballs/final" to "play_snowballs/final"),
		0 to arrayOf("play_snowballs/throw" to "play_snowballs/throw", "play_snowballs/defeat" to "play_snowballs/miss", "play_snowballs/miss2" to "play_snowballs/throw", "play_snowballs/miss" to "play_snowballs/throw", "play_snowballs/tease" to "play_snowballs/defeat")
	)

	/**
	 * Starts as variant 0. Null means the fight is over, and both thinking methods then send their
	 * actor away.
	 */
	private var currentSequence = sequenceMap[variantIndex]

	/**
	 * With flipDirection, grandma turns around and runs to 800 units beyond the viewport edge.
	 * Otherwise she runs to the edge in her current facing and drops back to walking. Both paths
	 * leave the activity in a queued callback before FinishTransition.
	 */
	private fun runGrandmaAway() {
		val script = grandmaScript()
		val grandma = script.navigation as Grandma
		if (flipDirection) {
			grandma.direction = DirectionMath.opposite(grandma.direction)
			script.add(SetModeCommand("run"))
			script.add(MoveTo(Vector2(grandma.getOffViewportWorldX(grandma.direction) + DirectionMath.sign(grandma.direction) * 800, script.navigation.worldZ)))
			script.addCallbackLater { script.actor.leaveActivity() }
			script.add(FinishTransition())
		} else {
			script.add(SetModeCommand("run"))
			script.add(MoveTo(Vector2(grandma.getOffViewportWorldX(grandma.direction), grandma.worldZ)))
			script.add(SetModeCommand("walk"))
			script.addCallbackLater { script.actor.leaveActivity() }
			script.add(FinishTransition())
		}
	}

	/**
	 * With flipDirection, grandpa runs only 200 units forward and plays a nevermind reaction.
	 * Otherwise he turns, is nudged 55 units that way, and runs to 800 units past the viewport
	 * edge. Either way, the last callback stops grandma's script if her actor is still busy, then
	 * leaves the activity and calls extractAI.
	 */
	private fun runGrandpaAway() {
		val script = grandpaScript()
		val grandpa = script.navigation as Grandpa
		if (flipDirection) {
			script.add(SetModeCommand("run"))
			script.add(MoveTo(Vector2(grandpa.worldX + DirectionMath.sign(grandpa.direction) * 200, grandpa.worldZ)))
			script.add(SetModeCommand("walk"))
			script.addPlayAnimation("reaction/nevermind")
		} else {
			grandpa.direction = DirectionMath.opposite(grandpa.direction)
			script.addCallbackLater { grandpa.worldX = grandpa.worldX + DirectionMath.sign(grandpa.direction) * 55 }
			script.add(SetModeCommand("run"))
			script.add(MoveTo(Vector2(grandpa.getOffViewportWorldX(grandpa.direction) + DirectionMath.sign(grandpa.direction) * 800, script.navigation.worldZ)))
			script.add(FinishTransition())
		}
		script.addCallbackLater {
			if (grandmaScript().actor.isBusy) {
				grandmaScript().stop()
			}
			script.actor.leaveActivity()
			script.extractAI()
		}
	}

	private fun currentNodeId(): Int {
		return nodeIdFor(grandpaDirection)
	}

	/**
	 * The tree placement uses nodes 8 and 49 and the above-road placement uses 23 and 1, taking
	 * the first for direction 2. Any other placement gives node 0.
	 */
	private fun nodeIdFor(direction: Int): Int {
		return when (placement) {
			LevelId.TREE -> if (direction == 2) 8 else 49
			LevelId.ABOVE_ROAD -> if (direction == 2) 23 else 1
			else -> 0
		}
	}

	/**
	 * Does nothing when the variant is unchanged, so currentSequence is reloaded only on a real
	 * switch.
	 */
	private fun setVariant(variant: Int) {
		if (variantIndex == variant) return
		variantIndex = variant
		currentSequence = sequenceMap[variant]
	}

	fun randomizeSetup() {
		// Randomly 1 or 2; it also sets the facing used by both tasks and, through nodeIdFor,
		// their nodes.
		grandpaDirection = if (RandomSource.nextBoolean()) 1 else 2
		val selector = RandomSelector(arrayOf(
			.5f to LevelId.ABOVE_ROAD,
			.4f to LevelId.TREE
		))
		placement = selector.select()
	}

	/**
	 * Acts only when step is odd and bumps it to even, while thinkingB does the reverse. As a
	 * result, each call queues commands for one actor and leaves the next call to the other.
	 */
	override fun thinkingA(script: ScriptSpineActor) {
		require(script is GrandpaActivity)
		if (step % 2 == 0) return
		step++
		val grandpa = script.navigation as Grandpa
		// On turn 0 grandpa takes the node's x but keeps his own z. With flag 1 he is placed there
		// directly. Otherwise he turns away, walks backward to the spot keeping that facing, plays
		// the invite clip and turns back.
		if (turn == 0) {
			val node = script.arena.nav.getNode(currentNodeId())
			val nearPos = node.position
			var targetPos = Vector2(nearPos.data[0], grandpa.worldZ)
			if (script.hasFlag(1)) {
				grandpa.setWorldPositionXZ(targetPos)
			} else {
				script.add((script as ActorUtil).TurnToDirection(DirectionMath.opposite(grandpa.direction)))
				script.add(BarrierTransition())
				val goCommand = MoveTo(targetPos)
				goCommand.keepDirection = true
				goCommand.walkBackward = true
				script.add(goCommand)
				script.addPlayAnimationBlendless("play_snowballs/invite")
				script.addCallbackLater { grandpa.direction = DirectionMath.opposite(grandpa.direction) }
			}
			script.add(SetAnimationFrameCommand(script.currentClip))
		} else {
			val sequence = currentSequence
			if (sequence == null) {
				runGrandpaAway()
				return
			}
			script.add(BarrierTransition())
			script.addPlayAnimationBlendless(sequence[playIndex].first)
		}
	}

	/**
	 * Grandma's half, acting on even step. On turn 0 she throws and teases unless flag 1 is set,
	 * in which case she only waits 100.
	 */
	override fun thinkingB(script: ScriptSpineActor) {
		require(script is MilkCarrierActor)
		if (step % 2 != 0) return
		step++
		if (turn == 0) {
			if (!script.hasFlag(1)) {
				script.add(BarrierTransition())
				script.addPlayAnimationBlendless("play_snowballs/throw")
				script.addPlayAnimationBlendless("play_snowballs/tease2")
			} else {
				script.addDelay(100)
			}
		} else {
			val sequence = currentSequence
			if (sequence == null) {
				runGrandmaAway()
				return
			}
			script.add(BarrierTransition())
			script.addPlayAnimationBlendless(sequence[playIndex].second)
		}
	}

	/**
	 * Does nothing through turn 1. When playIndex reaches the end of the sequence, variant 0 hands
	 * over to variant 1 (with flipDirection) or 2 and restarts at index 0; the end of variant 1 or
	 * 2 sets currentSequence to null. Example: variant 0 has five pairs, so the fifth increment
	 * triggers the switch.
	 */
	override fun onStep() {
		if (turn <= 1) return
		playIndex++
		if (playIndex == checkNotNull(currentSequence).size) {
			if (variantIndex == 0) {
				setVariant(if (flipDirection) 1 else 2)
				playIndex = 0
			} else {
				currentSequence = null
			}
		}
	}

	inner class GrandmaSnowballTask : LevelActorBase() {

		init {
			// Grandma faces the direction opposite to grandpa's, who takes grandpaDirection directly.
			setDirection(DirectionMath.opposite(grandpaDirection))
			// Uses grandma's opposite facing, so unless opposite maps 2 to 2, she gets the other
			// node of the pair that grandpa uses.
			nodeId = nodeIdFor(getDirection())
			xOffset = 0f
			// Offsets the node's depth so the actor ends one unit past the placement level's
			// worldZ. Example: level z 300 and node z 280 give an offset of 21, and node z plus
			// offset gives 301.
			zOffset = placementLevel.worldZ - scene.nav.getNode(nodeId).position.data[1] + 1
			fixedLevel = true
		}

		override fun createScript(): MilkCarrierActor {
			return object : MilkCarrierActor("grandma-snowball") {
				override fun enterState() {
					// With both actors in the activity, she idles only once grandpa is heading
					// into it. Otherwise she walks to a default target on a fixed level and
					// finishes.
					if (grandma.isActivityRunning(activityName) && snowballActor.isActivityRunning(activityName)) {
						if (snowballActor.goingActivity == activityName) {
							addPlayAnimation("idle/0")
						}
					} else {
						val target: Target = DefaultTarget()
						target.fixedLevel = true
						addScript(GoToTargetCommand(target))
						add(FinishTransition())
					}
				}

				override fun onStart() {
					grandma.enterGoingActivity()
				}

				/**
				 * Snowball and idle clips are never blocked for this script; everything else
				 * follows the base rule.
				 */
				override fun isAnimBlocked(baseAnim: String): Boolean {
					if (baseAnim.contains("play_snowballs") || baseAnim.contains("idle")) return false
					return super.isAnimBlocked(baseAnim)
				}

				val snowballActor: Grandpa
					get() = arena.grandpa
			}
		}
	}

	inner class GrandpaSnowballTask : LevelActorBase() {
		init {
			setDirection(grandpaDirection)
			nodeId = nodeIdFor(getDirection())
			// Places grandpa 350 units to the side given by grandpaDirection's sign.
			xOffset = DirectionMath.sign(grandpaDirection) * 350f
			zOffset = placementLevel.worldZ - scene.nav.getNode(nodeId).position.data[1] + 1
			fixedLevel = true
		}

		override fun createScript(): GrandpaActivity {
			return object : GrandpaActivity("grandpa-snowball") {
				override fun enterState() {
					// If grandma is already heading to this activity, grandpa scratches his head.
					// If not, a later callback sets this activity as his interaction.
					if (grandpaActor.isActivityRunning(activityName) && grandma.isActivityRunning(activityName)) {
						if (grandma.goingActivity == activityName) {
							addPlayAnimation("mini_scene/scratch_head")
						} else {
							addCallbackLater { setInteraction(this@SnowballActivity) }
						}
					} else {
						val target: Target = DefaultTarget()
						target.fixedLevel = true
						addScript(GoToTargetCommand(target))
						add(FinishTransition())
					}
				}

				override fun onStart() {
					grandpaActor.enterGoingActivity()
				}

				/**
				 * Only play_snowballs clips bypass the base blocking rule.
				 */
				override fun isAnimBlocked(baseAnim: String): Boolean {
					return if (!baseAnim.contains("play_snowballs")) {
						super.isAnimBlocked(baseAnim)
					} else false
				}
			}
		}
	}

	companion object
}
