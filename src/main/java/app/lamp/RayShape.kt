/*
 * Turns a rotation angle and a ray distance into the four corners of a perspective-projected ray
 * quad and writes them into a mesh image. Changing the angle or the distance recomputes the
 * vertices at once. A new scale takes effect only at the next angle or distance change.
 */
package app.lamp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.pixi.MeshImage

class RayShape(private val image: MeshImage) {
    private var angle: Float = 0.0f
    private var scale = 1.0f
    private var distance = 400.0f
    private var width = 70.0f
    private var spread = 5.0f

    fun setAngle(value: Float) {
        angle = value
        updateVertices()
    }

    fun setDistance(value: Float) {
        distance = value
        updateVertices()
    }

    fun setScale(value: Float) {
        scale = value
    }

    private fun updateVertices() {
        // Vertices 0 and 3 sit at Screen's center x, apart vertically by the unprojected spread.
        // Vertices 1 and 2 sit at the projected end x, apart by the projected width, so the quad
        // fans out from a narrow base.
        val v = project(angle, distance, spread, width)
        // The ray is hidden when its end projects within 2 units of the center horizontally, for
        // example at angle 0 where rayX is near zero.
        val visible = Math.abs(v[0]) > 2.0f
        image.setVisible(visible)
        image.setVertex(0, Screen.centerX() * scale, (v[2] + Screen.centerY()) * scale)
        image.setVertex(1, (v[0] + Screen.centerX()) * scale, (v[3] + Screen.centerY()) * scale)
        image.setVertex(2, (v[0] + Screen.centerX()) * scale, (v[4] + Screen.centerY()) * scale)
        image.setVertex(3, Screen.centerX() * scale, (v[1] + Screen.centerY()) * scale)
    }

    companion object {
        // Perspective projection of the ray end point and its cross-section
        fun project(angle: Float, distance: Float, spread: Float, width: Float): FloatArray {
            // Example with distance 400 and width 70: angle 90 gives radians for -180 degrees, so
            // rayX is -400 and rayZ is 300. That makes x -400*500/800 = -250 and the half width
            // 21.875, while the spread entries stay at plus and minus half the spread because the
            // focal length cancels.
            val angleRadians = ((-angle - 90.0f) * PI / 180.0).toFloat()
            val rayX = (cos(angleRadians.toDouble()) * distance).toFloat()
            val rayZ = (sin(angleRadians.toDouble()) * distance + 100.0f + 200.0f).toFloat()
            val halfSpread = spread / 2.0f
            val halfWidth = width / 2.0f
            val focalLength = 500.0f
            return floatArrayOf(
                rayX * focalLength / (focalLength + rayZ),
                halfSpread * focalLength / focalLength,
                -halfSpread * focalLength / focalLength,
                -halfWidth * focalLength / (focalLength + rayZ),
                halfWidth * focalLength / (focalLength + rayZ)
            )
        }
    }
}
