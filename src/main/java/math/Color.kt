package math

import geometry.MutableVector2

/**
 * A colour as four components from 0 to 1: red, green, blue and alpha.
 */
class Color(r: Float, g: Float, b: Float, a: Float) {
    /**
     * The colour whose red, green and blue are rgb's x, y and z.
     */
    constructor(rgb: MutableVector2, a: Float) : this(rgb.data[0], rgb.data[1], rgb.data[2], a)

    /**
     * The components in the order red, green, blue, alpha.
     */
    val rgba: FloatArray = floatArrayOf(r, g, b, a)
}
