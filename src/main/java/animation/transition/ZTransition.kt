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
    private var bonePosition = Vector2()
    private var nodeIndex = -1
    private var scaleX = 1f
    private var offsetScale = 0f

    /**
     * Static mode always starts with zHeight 0; start replaces it before use.
     */
    constructor(animName: String, boneName: String, flip: Boolean) : this(
        animName,
        boneName,
        0f,
        flip,
        staticMode = true
    )

    fun setAnimName(s: String) {
        animName = s
    }

    override fun finish() {
        // The pre-update hook runs once more, resetting the root bone, before the listeners are
        // dropped; this is skipped for a disposed actor.
        if (!stage.actor.isDisposed()) {
            stage.spineObject.onPreUpdate.dispatch(stage.spineObject)
        }

        // This clears every listener on both signals, not only the ones added in start.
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

    override fun onTick(f: Float) {
        // start plays the animation on track 0, so the track must exist here.
        val placement = checkNotNull(stage.actor.tracks[0])
        if (placement.isComplete()) {
            stage.actor.resetVisibility()
            if (flip) {
                stage.setDirection(DirectionMath.opposite(stage.direction))
                val vec2 = stage.scriptQueue.velocity
                // Velocity is zeroed, then x is set so that speed times direction sign divided by
                // rate restores movement in the flipped direction.
                vec2.data[0] = 0.0f
                vec2.data[1] = 0.0f
                vec2.data[2] = 0.0f
                val vec2_2 = stage.scriptQueue.velocity
                val like = stage.speed * DirectionMath.sign(stage.direction)
                val f2 = stage.scriptQueue.rate()
                vec2_2.data[0] = like / f2
            }
            finish()
        } else {
            val actor = stage.actor
            val k2 = bonePosition.times(actor.getScale())
                .times(Vector2(DirectionMath.sign(actor.getDirection()).toFloat(), 1f))
                .times(offsetScale)
            if (staticMode) {
                // repeatedly shift the target so that the bone offset, taken at the resulting depth, lands on the anchor
                val thinkPos = MutableVector2(
                    anchor.data[0] - k2.data[0] * scaleX,
                    k2.data[1],
                    anchor.data[1]
                )
                // There are always 16 correction passes with no convergence check; each pass moves
                // the target by the x/z miss against the anchor.
                for (i in 0..15) {
                    val rawThinkPos = stage.toImageSpaceFromWorld(thinkPos)
                    stage.navigation.setWorldPosition(stage.toWorldSpace(rawThinkPos))
                    val thinkPos2 =
                        MutableVector2(
                            stage.navigation.getWorldX() + k2.data[0] * scaleX,
                            -k2.data[1],
                            stage.navigation.getWorldZ()
                        )
                    val rawThinkPos2 = stage.toImageSpaceFromWorld(thinkPos2)
                    val thinkPos2World = stage.toWorldSpace(rawThinkPos2)
                    // This is the miss between where the bone offset lands at the new depth and
                    // the anchor, in world x and z.
                    val delta = Vector2(thinkPos2World.data[0], thinkPos2World.data[2]).minus(anchor)
                    thinkPos.data[0] -= delta.data[0]
                    thinkPos.data[2] -= delta.data[1]
                }
            } else {
                val thinkPos = MutableVector2(
                    anchor.data[0] - k2.data[0] * scaleX,
                    k2.data[1],
                    anchor.data[1]
                )
                val rawThinkPos = stage.toImageSpaceFromWorld(thinkPos)
                stage.navigation.setWorldPosition(stage.toWorldSpace(rawThinkPos))
            }
        }
    }

    override fun start() {
        require(stage.actor.isActive) { "Actor ${stage.actor.getName()} is not spawned" }
        require(stage.spineObject.getState().hasAnimation(animName)) { "Actor ${stage.actor.getName()} has no animation ${this.animName}" }
        stage.navigation.setVisible(true)
        val anim = checkNotNull(stage.activityRegistry.play(0, AnimParams(animName, false)))
        this.anchor = stage.navigation.getWorldPositionXZ()
        val anchorImagePos = stage.toImageSpace(anchor)

        if (staticMode) {
            // The bone is sampled at the end of the track, which is where the static depth is
            // taken from.
            val bonePos0 = stage.spineObject.getBonePosition(boneName, anim.getTrackDuration())
            val inverseActorScale = 1f / stage.navigation.getScale()
            val actor = stage.actor
            val k2 = bonePos0.times(actor.getScale())
                .times(Vector2(DirectionMath.sign(actor.getDirection()).toFloat(), 1f))
                .times(inverseActorScale)
            val thinkPos = MutableVector2(
                anchor.data[0] - k2.data[0],
                k2.data[1],
                anchor.data[1]
            )
            val rawThinkPos = stage.toImageSpaceFromWorld(thinkPos)
            val thinkZ = stage.toWorldSpace(rawThinkPos).data[2]
            zHeight = thinkZ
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

        val bonePos2 =
            stage.spineObject.getBonePosition(boneName, anim.getTrackDuration())
        val atlasYperHeight = bonePos2.data[1]
        val heightScaleError = 10.0E-07f
        // A bone Y near zero would make the division above blow up, so it is rejected first.
        check(abs(atlasYperHeight) > heightScaleError) { "inspect the \"$boneName\" bone position: $bonePos2" }
        val actualWZ = stage.toWorldSpaceAt(anchorImagePos, stage.navigation.getWorldZ()).data[1]
        val wantedWZ = stage.toWorldSpaceAt(
            wantedPos,
            stage.navigation.getWorldZ()
        ).data[1]
        // For example, a wanted-minus-actual depth of 2, a navigation scale of 1 and a bone Y of 4
        // give an offsetScale of 0.5.
        offsetScale = (wantedWZ - actualWZ) / (stage.navigation.getScale() * atlasYperHeight)
        // A NaN or infinite result fails here, because abs(NaN) <= MAX_VALUE is false.
        check(abs(offsetScale) <= Float.MAX_VALUE)
        scaleX = -DirectionMath.sign(stage.actor.flipState).toFloat()
        // The hooks are added last, after scaleX and offsetScale are ready for them to use.
        stage.spineObject.onPreUpdate.add { resetRootBone() }
        stage.spineObject.onPostUpdate.add { alignRootToBone() }
    }

    private fun resetRootBone() {
        val root = checkNotNull(stage.spineObject.getSkeleton().findBone("root"))
        root.setScaleX(scaleX)
        root.setScaleY(1f)
        stage.spineObject.setBonePosition("root", Vector2())
    }

    private fun alignRootToBone() {
        val anchorBone = checkNotNull(stage.spineObject.getSkeleton().findBone(boneName))
        // Root scale is divided by the bone's scale so the bone's own scaling cancels out.
        val effectiveSpineScale = 1f / anchorBone.getScale()
        bonePosition = Vector2(anchorBone.getWorldX(), anchorBone.getWorldY())
        val root = checkNotNull(stage.spineObject.getSkeleton().findBone("root"))
        root.setScaleX(scaleX * effectiveSpineScale)
        root.setScaleY(effectiveSpineScale)
        stage.spineObject.setBonePosition("root", bonePosition.copy().times(effectiveSpineScale))
    }

    companion object
}
