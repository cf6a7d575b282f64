/*
 * Plays a clip on track 0 while keeping the named bone's horizontal position on the starting
 * anchor, so the bone's scaled height carries the actor to a target depth. start records the
 * anchor and derives offsetScale from the depth gap and the bone's end height. It also hooks the
 * skeleton's pre- and post-update signals, and the post hook stores the bone position that onTick
 * scales to place the navigation. finish fires one last pre-update, drops all hooks and advances
 * the script.
 */
package animation.transition

import util.DirectionMath
import geometry.MutableVector2
import geom.Vector2
import kotlin.math.abs
import spine.actor.AnimParams

/**
 * Plays an animation whose [boneName] bone drives the actor's position and world Z depth.
 */
class ZTransition(
    private var animName: String,
    private val boneName: String,
    private var zHeight: Float,
    private val flip: Boolean = false,
    private val staticMode: Boolean = false
) : Transition() {
    // in static mode zHeight is computed in start() from the bone position at the end of the animation

    private var anchor = Vector2()
    /**
     * Bone world position stored by alignRootToBone after each skeleton update; it is zero before
     * the first post-update, which leaves the target on the anchor.
     */
    private var bonePosition = Vector2()
    /**
     * -1 selects zHeight as the wanted depth; any other value selects that nav node's position.
     */
    private var nodeIndex = -1
    /**
     * Root bone x scale set in start to the negated flip sign, e.g. -1 when that sign is 1.
     */
    private var scaleX = 1f
    /**
     * Multiplier from bone height to depth change, set in start; 0 until then.
     */
    private var offsetScale = 0f

    /**
     * Static-mode constructor: zHeight starts at 0 and is replaced in start.
     */
    constructor(animName: String, boneName: String, flip: Boolean) : this(
        animName,
        boneName,
        0f,
        flip,
        staticMode = true
    )

    /**
     * The new name is played only if set before start; after that only describe shows it.
     */
    fun setAnimName(name: String) {
        animName = name
    }

    /**
     * On a disposed actor the final pre-update is skipped, but the hooks are still cleared and the
     * script still advances.
     */
    override fun finish() {
        if (!stage.actor.isDisposed()) {
            // This last dispatch runs resetRootBone along with any other listeners, leaving the
            // root at offset zero with scale (scaleX, 1).
            stage.spineObject.onPreUpdate.dispatch(stage.spineObject)
        }

        // Clears every listener on both signals, not only the two added in start.
        stage.spineObject.onPostUpdate.removeAll()
        stage.spineObject.onPreUpdate.removeAll()

        super.finish()
    }

    override fun describe(): String {
        val index = nodeIndex
        when (index) {
            -1 -> {
                if (staticMode) {
                    return "zTransition($animName, bone=$boneName, staticMode=true, flip=$flip)"
                } else {
                    return "zTransition($animName, bone=$boneName, z=$zHeight, flip=$flip)"
                }
            }

            else -> return "zTransition($animName, bone=$boneName, node=$index, flip=$flip)"
        }
    }

    override fun onTick(dt: Float) {
        // Throws IllegalStateException when track 0 holds no entry.
        val entry = checkNotNull(stage.actor.tracks[0])
        if (entry.isComplete()) {
            stage.actor.updateLeadingLeg()
            // On a flip the direction is reversed, and the velocity is reset to move only along x
            // at the stage speed in the new direction, divided by the queue rate.
            if (flip) {
                stage.setDirection(DirectionMath.opposite(stage.direction))
                val velocity = stage.scriptQueue.velocity
                velocity.data[0] = 0.0f
                velocity.data[1] = 0.0f
                velocity.data[2] = 0.0f
                val speed = stage.speed * DirectionMath.sign(stage.direction)
                val rate = stage.scriptQueue.rate()
                velocity.data[0] = speed / rate
            }
            finish()
        } else {
            val actor = stage.actor
            // Bone offset from the root: stored position times actor scale, x mirrored by the
            // facing sign, times offsetScale.
            val boneOffset = bonePosition.times(actor.getScale())
                .times(Vector2(DirectionMath.sign(actor.getDirection()).toFloat(), 1f))
                .times(offsetScale)
            if (staticMode) {
                // repeatedly shift the target so that the bone offset, taken at the resulting depth, lands on the anchor
                val targetPos = MutableVector2(
                    anchor.data[0] - boneOffset.data[0] * scaleX,
                    boneOffset.data[1],
                    anchor.data[1]
                )
                // Runs a fixed sixteen passes; each pass moves the target by how far the bone
                // still misses the anchor in x and z.
                for (i in 0..15) {
                    val targetImagePos = stage.toImageSpaceFromWorld(targetPos)
                    stage.navigation.setWorldPosition(stage.toWorldSpace(targetImagePos))
                    val bonePos =
                        MutableVector2(
                            stage.navigation.getWorldX() + boneOffset.data[0] * scaleX,
                            -boneOffset.data[1],
                            stage.navigation.getWorldZ()
                        )
                    val boneImagePos = stage.toImageSpaceFromWorld(bonePos)
                    val boneWorldPos = stage.toWorldSpace(boneImagePos)
                    // Example: bone at world (5, 2) with anchor (4, 2) gives delta (1, 0), moving
                    // the target x back by 1.
                    val delta = Vector2(boneWorldPos.data[0], boneWorldPos.data[2]).minus(anchor)
                    targetPos.data[0] -= delta.data[0]
                    targetPos.data[2] -= delta.data[1]
                }
            } else {
                // Places the navigation once, taking the target through image space and back.
                val targetPos = MutableVector2(
                    anchor.data[0] - boneOffset.data[0] * scaleX,
                    boneOffset.data[1],
                    anchor.data[1]
                )
                val targetImagePos = stage.toImageSpaceFromWorld(targetPos)
                stage.navigation.setWorldPosition(stage.toWorldSpace(targetImagePos))
            }
        }
    }

    override fun start() {
        // Throws IllegalArgumentException for an inactive actor or a missing clip, before anything
        // is played.
        require(stage.actor.isActive) { "Actor ${stage.actor.getName()} is not spawned" }
        require(stage.spineObject.getState().hasAnimation(animName)) { "Actor ${stage.actor.getName()} has no animation ${this.animName}" }
        stage.navigation.setVisible(true)
        // Plays the clip on track 0; a null entry throws IllegalStateException.
        val anim = checkNotNull(stage.trackController.play(0, AnimParams(animName, false)))
        // The anchor is the navigation's x and z position at start, and onTick keeps the bone on
        // it.
        this.anchor = stage.navigation.getWorldPositionXZ()
        val anchorImagePos = stage.toImageSpace(anchor)

        if (staticMode) {
            // The bone position sampled at the clip's last moment gives where the bone ends.
            val endBonePos = stage.spineObject.getBonePosition(boneName, anim.getTrackDuration())
            val inverseActorScale = 1f / stage.navigation.getScale()
            val actor = stage.actor
            val boneOffset = endBonePos.times(actor.getScale())
                .times(Vector2(DirectionMath.sign(actor.getDirection()).toFloat(), 1f))
                .times(inverseActorScale)
            val targetPos = MutableVector2(
                anchor.data[0] - boneOffset.data[0],
                boneOffset.data[1],
                anchor.data[1]
            )
            val targetImagePos = stage.toImageSpaceFromWorld(targetPos)
            // The z component of the round-tripped target becomes zHeight, the wanted depth.
            val targetZ = stage.toWorldSpace(targetImagePos).data[2]
            zHeight = targetZ
        }
        val wantedImagePosition = when (nodeIndex) {
            -1 -> {
                Vector2(0f, zHeight)
            }

            else -> {
                stage.nav.getNode(nodeIndex).position
            }
        }
        val wantedPos = stage.toImageSpace(wantedImagePosition)

        val endBonePosition =
            stage.spineObject.getBonePosition(boneName, anim.getTrackDuration())
        val boneY = endBonePosition.data[1]
        // A bone end height within 1e-6 of zero fails the check, because boneY is a divisor below.
        val heightScaleError = 10.0E-07f
        check(abs(boneY) > heightScaleError) { "inspect the \"$boneName\" bone position: $endBonePosition" }
        val actualWZ = stage.toWorldSpaceAt(anchorImagePos, stage.navigation.getWorldZ()).data[1]
        val wantedWZ = stage.toWorldSpaceAt(
            wantedPos,
            stage.navigation.getWorldZ()
        ).data[1]
        // Example: wantedWZ 3, actualWZ 1, navigation scale 2 and boneY 0.5 give (3 - 1) / (2 *
        // 0.5) = 2.
        offsetScale = (wantedWZ - actualWZ) / (stage.navigation.getScale() * boneY)
        // Rejects infinity and NaN, since any comparison with NaN is false.
        check(abs(offsetScale) <= Float.MAX_VALUE)
        scaleX = -DirectionMath.sign(stage.actor.flipState).toFloat()
        // The hooks run around each skeleton update until finish clears them.
        stage.spineObject.onPreUpdate.add { resetRootBone() }
        stage.spineObject.onPostUpdate.add { alignRootToBone() }
    }

    private fun resetRootBone() {
        // Before each update the root returns to offset zero and scale (scaleX, 1), undoing what
        // alignRootToBone set after the last update.
        val root = checkNotNull(stage.spineObject.getSkeleton().findBone("root"))
        root.setScaleX(scaleX)
        root.setScaleY(1f)
        stage.spineObject.setBonePosition("root", Vector2())
    }

    private fun alignRootToBone() {
        val anchorBone = checkNotNull(stage.spineObject.getSkeleton().findBone(boneName))
        // Example: a bone scale of 2 gives factor 0.5, so the root scale becomes 0.5 * scaleX on x
        // and 0.5 on y.
        val effectiveSpineScale = 1f / anchorBone.getScale()
        bonePosition = Vector2(anchorBone.getWorldX(), anchorBone.getWorldY())
        val root = checkNotNull(stage.spineObject.getSkeleton().findBone("root"))
        root.setScaleX(scaleX * effectiveSpineScale)
        root.setScaleY(effectiveSpineScale)
        // The root moves to the stored bone position scaled by the same factor.
        stage.spineObject.setBonePosition("root", bonePosition.copy().times(effectiveSpineScale))
    }

}
