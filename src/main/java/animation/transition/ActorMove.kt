/*
 * Moves an actor toward a world destination, or along its facing for a set number of walk
 * half-cycles. start() fixes the origin and heading and starts the walk clip, playing any turn
 * clips first; when loops is set it instead starts the looped cycle and computes its exit x.
 * onTick() then advances the move each frame until finishMove() or finish() runs. A targeted move
 * ends once the actor's projected progress along the origin-to-target line reaches the target,
 * optionally after the walk cycle lands. A cycle move ends after loops half-cycles or on crossing
 * the viewport edge, and the turning flag holds back all driving while turn clips play.
 */
package animation.transition

import angle.AngleConverter
import app.grandpa.GrandpaActor
import geom.Vector2
import log.Log
import rs.core.logInfo
import rs.core.severe
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import spine.actor.SpineActor
import spine.actor.SpineActor.InertiaMode
import util.DebugFlags
import util.DirectionMath
import village.action.ActorUtil
import village.action.VillageHumanActor
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

open class ActorMove : Transition {

	/**
	 * When false, start() neither makes the actor visible nor starts any walk or turn clip; only
	 * subclasses can change it, through setActive.
	 */
	private var active = true
	/**
	 * -1 means no navigation node; otherwise getDestination() reads this node's position and
	 * finishMove() reports arrival at it.
	 */
	var destinationIndex = -1
		private set
	/**
	 * Only the two offset modes add offset to the node position; start() resets offset for MOVE
	 * and MOVE_RANDOM_OFFSET, and setExact(true) switches to MOVE_OFFSET_EXACT.
	 */
	var mode: MoveMode = MoveMode.MOVE_OFFSET
		private set
	/**
	 * Set to the stage's world position in start(); progress along the target line and the cycle
	 * move's exitX are both measured from it.
	 */
	private var origin: Vector2 = Vector2(0f)
	private var offset: Vector2 = Vector2()
	/**
	 * When set it wins over destinationIndex in getDestination(); updateExactMove() also uses its
	 * y as the z reached at exitX.
	 */
	private var destinationPoint: Vector2? = null
	/**
	 * False makes the move head along the current facing: getTimeToTarget() gives NaN, facing is
	 * kept and no arrival test runs in onTick.
	 */
	var useWorldTarget = true
	/**
	 * After the target is reached, keep the clip running until its cycle ends (or, for a mirrored
	 * walk, its midpoint) before finishing.
	 */
	private var waitForCycle = false
	private var immediate = false
	/**
	 * Set once the target is reached under waitForCycle; from then on onTick stops only on clip
	 * frames, not on distance.
	 */
	private var inLoopPhase = false
	/**
	 * Progress (track time over duration) saved when hasCycleWrapped last fired; start() seeds it
	 * with Float.MIN_VALUE.
	 */
	private var lastCycleProgress = 0f
	private var speed = 1f
	private var enabled: Boolean = true
	private var lastFrame = 0
	/**
	 * Unit drive direction fixed in start(); onTick before start() fails because this lateinit is
	 * still unset.
	 */
	private lateinit var heading: Vector2
	/**
	 * True while turn clips play; onTick applies no drive force and no position step until it is
	 * cleared.
	 */
	private var turning: Boolean = false
	private var stopOutsideViewport = true
	private var finished2 = false

	/**
	 * -1 means a targeted move; any other value makes this a cycle move that ends after that many
	 * half-cycles of the walk clip.
	 */
	private var loops: Int = -1
	/**
	 * Horizontal step distance covered in one walk clip duration, from getStepDx; with loops and
	 * speed it fixes exitX.
	 */
	private var loopOffset: Float = 0f
	/**
	 * Frame the cycle clip starts on; updateExactMove counts half-cycles from it.
	 */
	private var startFrame: Int = 0
	private var exact = false
	/**
	 * World x at which a cycle move ends; the actor is snapped to it when the half-cycle count is
	 * reached.
	 */
	private var exitX: Float = 0f
	private var randomRadius: Float = 0f

	constructor() {
	}

	/**
	 * Move to a fixed world point; destinationIndex stays -1, so no node arrival is reported.
	 */
	constructor(pos: Vector2) {
		destinationPoint = pos
	}

	constructor(destinationIndex: Int, type: MoveMode) {
		this.destinationIndex = destinationIndex
		mode = type
	}

	/**
	 * Node move whose destination is the node position plus offset.
	 */
	constructor(destinationIndex: Int, offset: Vector2) : this(destinationIndex, MoveMode.MOVE_OFFSET) {
		this.offset = offset
	}

	/**
	 * Cycle move along the current facing; updateCycleMove requires the actor's pivot to be
	 * disabled.
	 */
	constructor(loops: Int) {
		this.loops = loops
	}

	/**
	 * Fires about once per half-cycle: with lastCycleProgress at 1.2, progress 1.3 gives delta 0.2
	 * and fraction 0.3 (no), 1.6 gives fraction 0.6 (yes, saved), 1.7 gives delta 0.6 (no), 2.1
	 * gives delta -0.4 (yes). From the Float.MIN_VALUE seed, progress 0.3 does not fire but 0.5
	 * does.
	 */
	private fun hasCycleWrapped(entry: SpineTrackEntry): Boolean {
		val trackProgress = entry.getTrackTime() / entry.getTrackDuration()
		val integerProgress = floor(trackProgress.toDouble()).toFloat()
		val fractionalProgress = trackProgress - integerProgress
		val deltaProgress = lastCycleProgress - integerProgress
		val wrappedPastSeam = deltaProgress < 0f && fractionalProgress >= 0f
		val wrappedInsideCycle = deltaProgress < 0.5f && fractionalProgress >= 0.5f
		if (wrappedPastSeam || wrappedInsideCycle) {
			lastCycleProgress = trackProgress
			return true
		}
		return false
	}

	/**
	 * True only on the tick where x moves past the edge while the previous x was not past it, so
	 * the exit is reported once.
	 */
	private fun crossedViewportEdge(x: Float, previousX: Float): Boolean {
		return isBeyondViewportEdge(x) && !isBeyondViewportEdge(previousX)
	}

	/**
	 * The exact-offset mode snaps the navigation to the destination and zeroes the velocity, so no
	 * drift is left after arrival; pivot-disabled actors also stop track 0 here.
	 */
	private fun finishMove() {
		if (this.mode == MoveMode.MOVE_OFFSET_EXACT) {
			stage.getNavigation().setWorldPositionXZ(getDestination())
			val velocity = stage.scriptQueue.getVelocity()
			velocity.setX(0f)
			velocity.setY(0f)
			velocity.setZ(0f)
		}
		if (destinationIndex != -1) {
			stage.onArriveAtNode(this.destinationIndex)
		}
		val entry = getActor().getTracks()[0]
		if (entry != null && getActor().isPivotDisabled()) {
			entry.stop()
		}
		finish()
	}

	private fun getRelativeTarget(): Vector2 {
		// A move with no world target heads along the view direction, as start() faces it.
		if (!this.useWorldTarget) return heading
		return stage.getRelativePosition(origin, getDestination());
	}

	private fun getNormalizedTarget(): Vector2 {
		return getRelativeTarget().copy()
	}

	/**
	 * Only VillageHumanActor navigation can keep its direction, for diagonal angle indices; every
	 * other world-target move faces by the relative target's x via DirectionMath.direction.
	 */
	private fun getFacingDirection(): Int {
		if (!this.useWorldTarget) {
			return getActor().getDirection()
		}
		if (this.stage.getNavigation() is VillageHumanActor) {
			// For these angles the current direction is kept
			if (AngleConverter.isDiagonalIndex(getAngleIndex())) {
				return stage.getDirection()
			}
			return DirectionMath.direction(getRelativeTarget().x);
		} else {
			return DirectionMath.direction(getRelativeTarget().x);
		}
	}

	/**
	 * Distance past the off-viewport x, taken along the facing by the direction's sign, must
	 * exceed the actor's x scale: with sign 1, offViewport 100 and scale 1, x 101.5 gives 1.5 > 1,
	 * true.
	 */
	private fun isBeyondViewportEdge(x: Float): Boolean {
		val offViewport = getActor().getOffViewportWorldX(getActor().getDirection())
		return (x - offViewport) * DirectionMath.sign(getActor().getDirection()) > getActor().getScaleX()
	}

	private fun playMoveAnimation() {
		val spineActor = this.stage.getActor()
		// Diagnostic text only; each failed attempt appends to it, and it is used only in the
		// exception thrown when no move clip is found.
		var message = "\n" +
			"cmd=" + describe() + "\n" +
			"moveMode=" + this.stage.getActor().getWalkName() + "\n" +
			"renderer=" + this.stage.getLandscapeView().getRenderer().info + "\n" +
			"actor=" + this.stage.getNavigation().getName() + "\n" +
			"disposed=" + this.stage.getActor().isDisposed() + "\n" +
			"skeleton=" + this.stage.getActor().getSpine().getSkelHash() + "\n" +
			"handle=" + this.stage.getActor().getSpine().getHandle() + "\n" +
			"isLoaded=" + this.stage.getActor().getSpine().isLoaded() + "\n" +
			"useOmnidirectionalMovement=" + this.stage.getActor().isWalking45()
		val animSet = stage.getActor().getAnimSet();
		val hasAnims = animSet?.getAnims() != null;
		// Village humans with loaded anims skip every fallback below and play the clip named by
		// their direction suffix.
		if (((spineActor is VillageHumanActor)) && hasAnims) {
			val directionalName = spineActor.buildActivityName((spineActor).getDirectionSuffix())
			this.stage.getTrackController().play(0, AnimParams(directionalName))
			this.stage.setWalking(true)
			return
		}
		var activityName = stage.getActor().buildActivityName("default")
		message += "\n" + "trying #1 animName=" + "\"" + activityName + "\"..."
		// For omnidirectional walkers the clip comes from the target angle: x 0.5 gives acos 60
		// degrees (the factor converts radians to degrees), and y above -0.1 counts as walking
		// forward.
		if (this.stage.getActor().isWalking45()) {
			val walkDirectionRelativeTarget = getRelativeTarget().copy()
			val isWalkingForward = walkDirectionRelativeTarget.y > -0.1f
			val vectorAngleDegrees = Math.acos(abs(walkDirectionRelativeTarget.x).toDouble()).toFloat() * 57.29578f
			val omnidirectionalActivityName = stage.getAnimationName(vectorAngleDegrees, isWalkingForward)
			if (omnidirectionalActivityName != activityName) {
				activityName = omnidirectionalActivityName
			}
			message += "\nomni movement. directionWalkName=" + omnidirectionalActivityName + " animName=" + "\"" + activityName + "\"" + " ang=" + vectorAngleDegrees + " isFront=" + isWalkingForward
		}

		// Turns are tried only when this first clip exists; otherwise control falls through to the
		// walk_normal/walk_flip and walk-activity fallbacks.
		val canUseActivityName = this.stage.getSpineObject().getState().hasAnimation(activityName)
		if (canUseActivityName) {
			val currentAnimationName = stage.getActor().getTrackAnims()[0]
			// An empty name means nothing plays on track 0, so there is no clip to turn from.
			if (currentAnimationName == "") {
				playAnimation(activityName);
				return;
			}
			var turnAnimationChain: Array<String>? = null
			// GrandpaActor may provide its own turn animation
			val grandpaActor = (spineActor) as? GrandpaActor
			if (grandpaActor != null) {
				if (grandpaActor.getDirection() != getFacingDirection()) {
					grandpaActor.reattachCarryItem();
				}
				val turnAnimationName = grandpaActor.getTurnAnimationName(getAngleIndex())
				if (turnAnimationName != null) {
					turnAnimationChain = arrayOf(turnAnimationName);
				}
			} else {
				spineActor.setDirection(getFacingDirection())
			}
			// Names are compared without the walk-name prefix, e.g. "walk/default" with walk name
			// "walk" becomes "default".
			if (turnAnimationChain == null) {
				turnAnimationChain = spineActor.getActivityAlternatives(
					currentAnimationName.substringAfter(stage.getActor().getWalkName() + "/"),
					activityName.substringAfter(stage.getActor().getWalkName() + "/")
				);
			}
			if (turnAnimationChain == null) {
				playAnimation(activityName);
				return
			} else {
				logInfo("turnAnimation=" + turnAnimationChain[0])
				var lastTrack: SpineTrackEntry? = null
				var queue = false
				// The first clip replaces what is playing and later ones are queued behind it, so
				// the chain plays in order.
				for (turnAnimationName in turnAnimationChain) {
					lastTrack = stage.getTrackController().play(0, AnimParams(stage.getActor().getWalkName() + "/" + turnAnimationName, isLoop = false, queue = queue))
					// GrandpaActor also plays the hand track
					if ((spineActor is GrandpaActor)) {
						stage.getTrackController().play(1, AnimParams("tracks/hand/" + turnAnimationName + "/" + spineActor.getCarryAnimName(), isLoop = false, queue = queue, mixDuration = 0f))
					}
					queue = true
				}
				// A null track means no turn clip started, so the walk clip plays at once and
				// turning stays false.
				if (lastTrack == null) {
					severe("lastTrack is null for " + stage.getNavigation().getName() + ", animNext=" + activityName + ", turn skipped");
					playAnimation(activityName);
				} else {
					this.turning = true
					// On event type 3 from the last turn clip, the actor's world x and z are
					// shifted by that clip's end-frame offset, so the walk starts where the turn
					// ended on screen.
					lastTrack.setListener { state: SpineAnimationState, eventType: Int, entry: SpineTrackEntry, eventName: String ->
						if (eventType == 3) {
							this.turning = false
							spineActor.updateLeadingLeg()
							val endVector = spineActor.getCurrentVisualFrame(lastTrack.requireAnimationName())
							if (endVector != null) {
								val projector = spineActor.requireProjector()
								val y = (stage.getNavigation().getY() + endVector.y * spineActor.getZScale())
								spineActor.setWorldX(spineActor.getWorldX() + endVector.x * DirectionMath.sign(spineActor.getDirection()))
								spineActor.setWorldZ(projector.project(y))
							}
							this.playAnimation(activityName)
						}
					}
					// Walking stays off while turn clips play; playAnimation from the listener
					// resumes the walk.
					this.stage.setWalking(false)
					return
				}
			}
		} else {
			message += "\nfailed with animName=\"" + activityName + "\""
		}

		// Second fallback, chosen by direction: direction 1 uses walk_normal, any other value uses
		// walk_flip.
		var directionalAnimName = if (stage.getDirection() == 1) "walk_normal" else "walk_flip"
		message += "\ntrying #2 animName=\"" + directionalAnimName + "\"..."
		if (this.stage.getSpineObject().getState().hasAnimation(directionalAnimName)) {
			stage.getTrackController().play(0, AnimParams(directionalAnimName))
			stage.setWalking(true)
			return
		} else {
			message += "\nfailed with animName=\"" + directionalAnimName + "\""
		}

		// Last fallback; if even the actor's walk activity is missing, the move cannot start and
		// the collected message is thrown.
		directionalAnimName = stage.getActor().getWalkActivity()
		message += "\ntrying #3 animName=\"" + directionalAnimName + "\"..."
		if (!this.stage.getSpineObject().getState().hasAnimation(directionalAnimName)) {
			message += "\nfailed with animName=\"" + directionalAnimName + "\""
			throw IllegalStateException(this.stage.getNavigation().getName() + ".setState() Can't find animation to move" + message)
		}
		stage.getTrackController().play(0, AnimParams(directionalAnimName))
		stage.setWalking(true)
	}

	/**
	 * Fixes facing first, then loops the named clip with no mix; the update(0) call at the end
	 * applies its first pose at once.
	 */
	private fun playAnimation(name: String) {
		if (this.stage.getNavigation().getDirection() != this.getFacingDirection()) {
			this.stage.getNavigation().setDirection(this.getFacingDirection())
		}
		val spineActor = this.stage.getActor()
		val entry: SpineTrackEntry = this.stage.getTrackController().play(
			0, AnimParams(name = name, isLoop = true, mixDuration = 0f)
		) ?: throw IllegalStateException("Required value was null.")
		// For every walk name except "run", the new clip starts on the frame matching the actor's
		// current frame, so the step phase carries over.
		if (spineActor.getWalkName() != "run") {
			entry.setFrame(spineActor.getFrameForTrack(entry, spineActor.getFrame()))
		}
		val grandpaActor = spineActor as? GrandpaActor
		if (grandpaActor != null) {
			// The hand clip is keyed by the body clip's last path segment, e.g. "walk/default"
			// gives "tracks/hand/default/" plus the carry name.
			val animName = name.substringAfterLast("/")
			val handEntry = this.stage.getTrackController().play(
				1, AnimParams(name = "tracks/hand/" + animName + "/" + grandpaActor.getCarryAnimName(), isLoop = true, mixDuration = 0f)
			)
			if (handEntry != null) {
				grandpaActor.tracks[1] = handEntry
			}
		}
		this.stage.getSpineObject().update(0.0f)
	}

	/**
	 * Sets up a cycle move: loops the default clip at speed, then places exitX ahead of origin by
	 * loopOffset times loops divided by speed.
	 */
	private fun updateCycleMove() {
		if (!getActor().isPivotDisabled()) {
			throw IllegalStateException("Check failed.")
		}
		val spineActor = this.stage.getActor()
		val animName = this.stage.getActor().buildActivityName("default")
		val entry: SpineTrackEntry = this.stage.getTrackController().play(0, AnimParams(name = animName, isLoop = true, mixDuration = 0f, speed = this.speed))
			?: throw IllegalStateException("Required value was null.")
		this.startFrame = 0
		if (spineActor.getWalkName() != "run") {
			this.startFrame = spineActor.getFrameForTrack(entry, spineActor.getFrame())
		}
		entry.setFrame(this.startFrame)
		this.loopOffset = spineActor.getStepDx(spineActor.getMainTrack().getTrackDuration())
		// Example: origin x 0, loopOffset 40, loops 3 and speed 2 give exitX 60.
		this.exitX = this.origin.x + this.loopOffset * this.loops / this.speed
		this.stage.getSpineObject().update(0.0f)
	}

	/**
	 * When half-cycles counted from startFrame reach loops, the actor snaps to exitX and finishes.
	 * Until then the viewport and z updates run on each tick.
	 */
	private fun updateExactMove(dt: Float) {
		if (!getActor().isPivotDisabled()) {
			throw IllegalStateException("Check failed.")
		}
		val worldX = getActor().getWorldX()
		this.stage.getScriptQueue().advance(dt, getActor().getSpeedScale())
		// Example: a 30-frame clip gives halfFrameCount 15; with startFrame 5 and loops 2, the
		// move ends once the frame is 30 past 5.
		val halfFrameCount = getActor().getMainTrack().getFrameCount() / 2
		if ((getActor().getMainTrack().getCurrentFrame() - this.startFrame) / halfFrameCount >= this.loops) {
			getActor().setWorldX(this.exitX)
			finishMove()
			return
		}
		if (this.stopOutsideViewport && crossedViewportEdge(getActor().getWorldX(), worldX)) {
			getActor().exited()
			finishMove()
			return
		}
		// z follows x linearly from origin.y to the destination y: origin (0, 10), exitX 100,
		// destination y 30 and x 50 give z 20.
		val dest = this.destinationPoint
		if (dest != null) {
			getActor().setWorldZ(
				this.origin.y +
					(dest.y - this.origin.y) *
					(getActor().getWorldX() - this.origin.x) /
					(this.exitX - this.origin.x)
			)
		}
	}

	/**
	 * Seconds to arrival: pivot-disabled actors divide the signed x gap by the speed scale; others
	 * divide the straight-line distance by base speed times time scale times velocity.
	 */
	fun getTimeToTarget(): Float {
		if (!this.useWorldTarget) {
			return Float.NaN
		}
		if (getActor().isPivotDisabled()) {
			return (this.getDestination().x - getActor().getWorldPosition().x) / getActor().getSpeedScale()
		}
		val delta = this.getDestination().minus(getActor().getWorldPositionXZ())
		val distance = sqrt(((delta.x * delta.x) + (delta.y * delta.y)).toDouble()).toFloat()
		var velocity = this.stage.scriptQueue.getVelocity().getLength()
		// With no current velocity, half the actor's current speed stands in, raised by 1.35 under
		// inertia; if that is still zero the result is 0.
		if (abs(velocity - 0.0f) < 1.0E-6f) {
			velocity = getActor().getCurrentSpeed() * 0.5f
			if (this.stage.scriptQueue.getInertiaMode() == InertiaMode.INERTIA) {
				velocity *= 1.35f
			}
		}
		if (abs(velocity - 0.0f) < 1.0E-6f) {
			return 0.0f
		}
		// Example: distance 10, base speed 2, time scale 1 and velocity 0.5 give 10.
		return distance / (getActor().getBaseSpeed() * this.stage.getTimeScale() * velocity)
	}

	fun getActor(): SpineActor {
		return this.stage.getActor()
	}

	/**
	 * The angle of the relative target, in degrees from atan2, is mapped to an index by
	 * AngleConverter.
	 */
	fun getAngleIndex(): Int {
		val target = getRelativeTarget()
		return AngleConverter.toAngleIndex((atan2(target.y.toDouble(), target.x.toDouble()).toFloat() * 57.29578f))
	}

	/**
	 * An explicit point wins; otherwise the node position is used, plus offset in the two offset
	 * modes, and with neither it throws.
	 */
	fun getDestination(): Vector2 {
		val point = this.destinationPoint;
		if (point == null) {
			val destinationIndex = this.destinationIndex;
			if (destinationIndex == -1) {
				throw IllegalStateException("No destination")
			} else {
				val nodePosition = this.stage.getNav().getNode(destinationIndex).getPosition()
				return if (this.mode == MoveMode.MOVE_OFFSET || this.mode == MoveMode.MOVE_OFFSET_EXACT) {
					nodePosition.plus(this.offset)
				} else nodePosition
			}
		}
		return point;
	}

	fun setSpeed(speed: Float) {
		this.speed = speed
	}

	fun setEnabled(enabled: Boolean) {
		this.enabled = enabled;
	}

	fun setImmediate(immediate: Boolean) {
		this.immediate = immediate
	}

	/**
	 * Passing false leaves the mode unchanged; only true switches it.
	 */
	fun setExact(exact: Boolean) {
		this.exact = exact
		if (exact) {
			this.mode = MoveMode.MOVE_OFFSET_EXACT
		}
	}

	/**
	 * The public var useWorldTarget already generates a JVM setter named setUseWorldTarget, so
	 * this function needs another JVM name.
	 */
	@JvmName("useWorldTargetTo")
	fun setUseWorldTarget(useWorldTarget: Boolean) {
		this.useWorldTarget = useWorldTarget
	}

	fun setOffset(offset: Vector2) {
		this.offset = offset
	}

	fun setDestinationPoint(point: Vector2?) {
		this.destinationPoint = point
	}

	protected fun setOrigin(origin: Vector2) {
		this.origin = origin
	}

	fun setLoops(loops: Int) {
		this.loops = loops
	}

	fun setStopOutsideViewport(stopOutsideViewport: Boolean) {
		this.stopOutsideViewport = stopOutsideViewport
	}

	protected fun setActive(active: Boolean) {
		this.active = active
	}

	fun setWaitForCycle(waitForCycle: Boolean) {
		this.waitForCycle = waitForCycle
	}

	/**
	 * Also appears in the exception text of playMoveAnimation.
	 */
	override fun describe(): String {
		var args = "dst=" + this.destinationIndex + ", " + this.mode

		if (this.mode == MoveMode.MOVE_OFFSET || this.mode == MoveMode.MOVE_OFFSET_EXACT) {
			args += ", offset=" + this.offset
		}

		if (this.exact) {
			args += ", exact"
		}

		if (this.waitForCycle) {
			args += " waitForCycle"
		}

		return "move($args)"
	}

	/**
	 * Per-frame order: lost track, cancellation, cycle move, loop phase or target test, then the
	 * turning gate, then the drive and position step.
	 */
	override fun onTick(dt: Float) {
		if (this.finished2) {
			return;
		}
		val track = this.stage.getSpineObject().getState().getCurrent(0);
		// With nothing on track 0 the move ends without the arrival work of finishMove().
		if (track == null) {
			finish()
			return
		}
		// A cancelled move keeps walking until hasCycleWrapped fires, so it ends only at the next
		// half-cycle mark.
		if (isCancelled() && hasCycleWrapped(track)) {
			finish()
			return
		}
		if (this.loops != -1) {
			updateExactMove(dt)
			return
		}
		if (this.inLoopPhase) {
			val frame = track.getCurrentFrame()
			val delimiterIndex = track.getFrameCount() / 2
			if (this.waitForCycle) {
				if (getActor().getWalkName() == "walk" && getActor().isMirrored() && this.enabled) {
					// Stops when the half-frame index lies between last tick's frame and this one:
					// with 24 frames the delimiter is 12, so lastFrame 11 and frame 13 trigger it.
					if ((this.lastFrame <= delimiterIndex && delimiterIndex <= frame) || track.isComplete()) {
						track.stop()
						if (this.stage.getNavigation() is GrandpaActor) {
							this.stage.getSpineObject().getState().getCurrent(1)?.stop()
						}
						finishMove()
						return
					}
				} else if (track.isComplete()) {
					finishMove()
					return
				}
			}
			this.lastFrame = frame
		} else if (this.useWorldTarget) {
			val currentPosition = this.stage.getWorldPosition()
			val targetVector = stage.toImageSpace(getDestination()).minus(stage.toImageSpace(origin))
			val currentVector = stage.toImageSpace(currentPosition).minus(stage.toImageSpace(origin))
			val targetDistance = sqrt((targetVector.x * targetVector.x) + (targetVector.y * targetVector.y)).toFloat()
			val normalizedTarget = targetVector.divide(targetDistance)
			val projectionDistance = (normalizedTarget.x * currentVector.x) + (normalizedTarget.y * currentVector.y)
			// Under inertia, when the script queue holds a non-exact ActorMove, the target
			// distance is cut by the default speed, so this move ends that much earlier.
			val linkedMoveAction = this.stage.getScriptControllerInstance().getQueue().firstOrNull() { it is ActorMove } as ActorMove?
			val inertiaCompensation: Float
			if (this.stage.scriptQueue.getInertiaMode() == InertiaMode.INERTIA && linkedMoveAction != null && linkedMoveAction.mode != MoveMode.MOVE_OFFSET_EXACT) {
				inertiaCompensation = getActor().getDefaultSpeed()
			} else {
				inertiaCompensation = 0.0f
			}
			// Example: target distance 100 and compensation 20 leave 80, so projection 80 gives
			// progress 1 and arrival; the floor keeps the division defined.
			val remainingDistance = max(targetDistance - inertiaCompensation, 1.0E-6f)
			val progress = projectionDistance / remainingDistance
			if (progress >= 1.0f || targetDistance < 1.0E-6f) {
				this.stage.getScriptQueue().step(dt)
				if (!this.waitForCycle) {
					finishMove()
					return
				}
				this.inLoopPhase = true
				track.setLoop(false)
				// Looping is turned off and the time kept within the current cycle, so the clip
				// runs to this cycle's end, which the loop phase waits for.
				track.setTrackTime(track.getTrackTime() % track.getTrackDuration())
			}
		}
		if (turning) {
			return;
		}
		// Forward push is heading times current speed; the sideways push, perpendicular to
		// heading, is the rotation offset times the direction's sign.
		val driveForce = heading.times(getActor().getCurrentSpeed()).plus(Vector2(-heading.y, heading.x).times(stage.getRotationOffset() * DirectionMath.sign(stage.getDirection())))
		val script = stage
		var humanScript: ActorUtil? = null
		if (script is ActorUtil) {
			humanScript = script
		}
		if (humanScript != null && !humanScript.isWalking() && turning) {
			val direction = DirectionMath.sign(humanScript.getActor().getDirection());
			val currentPosition = humanScript.getWorldPosition()
			val lookAheadPoint = currentPosition.plus(driveForce)

			// Should we flip direction of our character?
			val relativeLookAhead = humanScript.getRelativePosition(currentPosition, lookAheadPoint)
			val signFacingHost = Math.signum(relativeLookAhead.x).toInt()
			if (direction != signFacingHost.toFloat()) {
				driveForce.x *= -1.0f
				if (abs(humanScript.getActor().getTrackAngle(track)) < 45) {
					driveForce.y = 0.0f
				}
			}
		}
		// Pivot-disabled actors move through the script queue at their speed scale instead of by
		// force, and end when they cross the viewport edge.
		if (getActor().isPivotDisabled()) {
			val worldX = getActor().getWorldX()
			this.stage.getScriptQueue().advance(dt, getActor().getSpeedScale())
			if (this.stopOutsideViewport && crossedViewportEdge(getActor().getWorldX(), worldX)) {
				getActor().exited()
				finishMove()
				return
			}
		} else {
			// Other actors integrate the drive force with the queue's mass over dt, then step
			// their position.
			this.stage.getScriptQueue().applyVelocity(driveForce, this.stage.getScriptQueue().getMass(), dt)
			this.stage.getScriptQueue().step(dt)
			// A move with no world target ends, as a pivot-disabled one does, once the actor is past
			// the viewport edge it heads to (one begun past it ends at once).
			if (!this.useWorldTarget && this.stopOutsideViewport && isBeyondViewportEdge(getActor().getWorldX())) {
				getActor().exited()
				finishMove()
				return
			}
		}
		this.lastFrame = track.getCurrentFrame();
	}

	/**
	 * Runs once before any tick; an actor that is not spawned only throws in debug builds,
	 * otherwise the error is logged and the move goes on.
	 */
	override fun start() {
		if (!this.stage.getActor().isActive) {
			Log.put("actor.name", this.stage.getNavigation().getName())
			Log.put("script.id", this.stage.getScriptId())
			val error = IllegalStateException("Actor " + this.stage.getActor().getName() + " is not spawned")
			if (DebugFlags.isDebug) {
				throw error
			}
			Log.error(error)
		}
		this.lastCycleProgress = Float.MIN_VALUE
		this.origin = this.stage.getWorldPosition()
		// A targeted move heads straight at the destination; cycle moves and moves with no world
		// target head along the current facing on x.
		this.heading = if (this.useWorldTarget && this.loops == -1) {
			getDestination().minus(this.stage.getWorldPosition()).normalized()
		} else {
			Vector2(DirectionMath.sign(this.stage.getNavigation().getDirection()) * 1f, 0.0f)
		}
		// A pivot-disabled actor that begins past the edge exits and finishes before any clip
		// starts.
		if (getActor().isPivotDisabled() && this.stopOutsideViewport && isBeyondViewportEdge(getActor().getWorldX())) {
			getActor().exited()
			finishMove()
			return
		}
		if (this.loops != -1) {
			updateCycleMove()
			return
		}

		// Destination y is checked only for world-target moves; above 2000 the move throws after
		// logging the actor name and z.
		if (useWorldTarget && getDestination().y > 2000) {
			Log.put("actor.name", this.stage.getNavigation().getName())
			Log.put("z", this.getDestination().y)
			throw IllegalStateException("Unexpectedly large z")
		}

		when (mode) {
			MoveMode.MOVE -> {
				this.stage.setOnHold(false);
				this.offset = Vector2();
			}

			MoveMode.MOVE_RANDOM_OFFSET -> {
				this.stage.setOnHold(false);
				this.offset = Vector2.random(this.randomRadius);
			}

			else -> {}
		}

		if (this.active) {
			stage.getNavigation().setVisible(true);
			val needsVisualFlip = this.useWorldTarget && this.getFacingDirection() != this.stage.getDirection()
			// Immediate or on-hold moves that would need to flip direction finish without moving.
			if ((this.immediate || stage.isOnHold()) && needsVisualFlip) {
				finish()
				return
			}
			// The turn path below runs only when the actor supports walking turns and must flip;
			// otherwise the move clip starts directly.
			if (!this.stage.getActor().isWalkingTurn() || !needsVisualFlip) {
				this.playMoveAnimation()
				return
			}
			val nextWalkGoIsFront = getNormalizedTarget().y > -0.1f;
			val vectorAngleDegrees = acos(abs(getNormalizedTarget().x).toDouble()).toFloat() * 57.29578f
			val vectorWalkName = stage.getAnimationName(vectorAngleDegrees, nextWalkGoIsFront)
			// The candidate chain runs from the clip now on track 0 to the clip for the new angle
			// and heading.
			val turnAnimationChain = this.stage.getAnimationCandidates(this.stage.getActor().getTrackAnims()[0], vectorWalkName)
			if (turnAnimationChain != null) {
				if (stage.getSpineObject().getState().hasAnimation(turnAnimationChain[0])) {
					var lastEntry = stage.runTransitionAnimations(stage.getActor().getTrackAnims()[0], turnAnimationChain[0], false)
					turning = true
					// A second chain entry is queued after the transition clips, so completion
					// waits for it.
					if (turnAnimationChain.size > 1) {
						lastEntry = this.stage.getTrackController().play(0, AnimParams(name = turnAnimationChain[1], isLoop = false, queue = true))
					}
					lastEntry?.runOnComplete { onFlipComplete(turnAnimationChain) }
					return
				}
				if (stage.isVerbose() || stage.getActor().isEntered()) {
					logInfo("=== WARNING: " + stage.getNavigation().getName() + ": no full flip animation found from: \"" + stage.getActor().getTrackAnims()[0] + "\" to \"" + vectorWalkName + "\". Animation can look weird")
				}
			}
			val human = this.stage.getNavigation() as? VillageHumanActor
			human?.flipWithAnim(nextWalkGoIsFront, vectorWalkName) { this.playMoveAnimation() }
			// An animal with no turn clips here turns at once as its walk starts, as a human with no
			// flip clips does.
			if (human == null) this.playMoveAnimation()
		}
	}

	/**
	 * The direction flip and the move clip are deferred to the renderer's runLater rather than run
	 * inside the completion callback.
	 */
	private fun onFlipComplete(chain: Array<String>) {
		this.turning = false
		this.stage.getLandscapeView().getRenderer().runLater { onTurnStarted(chain) }
	}

	private fun onTurnStarted(chain: Array<String>) {
		// The turn clip has ended, so the actor's direction flips to the opposite before the move
		// clip starts.
		this.stage.getActor().setDirection(DirectionMath.opposite(this.stage.getActor().getDirection()))
		if (chain[0] == this.stage.getActor().buildActivityName("turn")) {
			val velocity = this.stage.getScriptQueue().getVelocity()
			// Only the actor's own turn clip sets x velocity: speed times the new direction's sign
			// divided by mass, further scaled for the "walk" walk name.
			val vx = this.stage.getSpeed() * DirectionMath.sign(this.stage.getDirection()) / this.stage.getScriptQueue().getMass()
			velocity.setX(vx)
			if (this.stage.getActor().getWalkName() == "walk") {
				val walkVelocity = this.stage.getScriptQueue().getVelocity()
				val scaledX = walkVelocity.getX() * (getActor().getSpeedFactor() * DebugFlags.timeScale)
				walkVelocity.setX(scaledX)
			}
		}
		this.playMoveAnimation()
	}

	enum class MoveMode {
		MOVE,
		MOVE_OFFSET,
		MOVE_RANDOM_OFFSET,
		MOVE_OFFSET_EXACT
	}
}
