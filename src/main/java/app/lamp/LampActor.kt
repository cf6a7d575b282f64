/*
 * Draws a lamp image with a ray image behind it, turning the ray on every tick and brightening the
 * lamp while the ray faces forward. A RayShape owns the ray image's vertices, while this container
 * sets the tint on both images. Each tick advances the angle, derives the intensity from it and
 * reapplies the tints.
 */
package app.lamp

import color.Grandpa
import util.DebugFlags
import kotlin.math.PI
import kotlin.math.cos
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MeshImage
import rs.lib.mp.pixi.RenderContext

class LampActor(private val lampImage: MeshImage, private val rayImage: MeshImage) : Container() {
    private var angle: Float = 0.0f
    private var speed = 1.7f
    @JvmField
    var colorTransform = Grandpa.vector()
    private var intensity = 1.0f
    private val rayShape: RayShape

    /**
     * The ray image is added before the lamp image, so the lamp draws on top of the ray.
     */
    init {
        setInteractive(false)
        rayShape = RayShape(rayImage)
        addChild(rayImage)
        rayShape.setAngle(angle)
        addChild(rayImage)
        addChild(lampImage)
    }

    override fun doDispose() {
    }

    /**
     * The lamp gets colorTransform scaled by intensity through Grandpa.tint into the render
     * context's temporary matrix, while the ray keeps the untinted colorTransform.
     */
    override fun applyColorTransform() {
        val matrix = RenderContext.current().tempColorTransform()
        Grandpa.tint(colorTransform, intensity, false, matrix)
        lampImage.setColorTransform(matrix)
        rayImage.setColorTransform(colorTransform)
    }

    fun refresh() {
        applyColorTransform()
    }

    fun setAngle(angle: Float) {
        this.angle = angle
        rayShape.setAngle(angle)
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun setRayDistance(value: Float) {
        rayShape.setDistance(value)
    }

    fun setRayScale(scale: Float) {
        rayShape.setScale(scale)
    }

    fun tick(deltaTime: Long) {
        // Example: speed 1.7, deltaTime 20 and timeScale 1 add 1.7 degrees. Passing 360 snaps the
        // angle to 0 rather than carrying the excess over.
        val nextAngle = angle + speed * deltaTime / 20 / DebugFlags.timeScale
        setAngle(if (nextAngle > 360f) 0f else nextAngle)
        // The lamp only lights up while the ray points into the front half of the turn
        intensity = 0f
        if (this.angle < 90f || this.angle > 270f) {
            // At 60 degrees cos gives 0.5, at 0 it gives full brightness, and it falls toward 0
            // near 90 and 270.
            intensity = cos((this.angle * PI / 180.0)).toFloat()
        }
        applyColorTransform()
    }

    companion object
}
