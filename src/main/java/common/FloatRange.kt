package common

import random.RandomSource

/**
 * The numbers from start to end; a range made from one number holds only that number.
 */
class FloatRange(val start: Float, val end: Float = start) {
    /**
     * The start under the name some callers give it.
     */
    val x: Float
        get() = start

    /**
     * A number between start and end, every one equally likely.
     */
    fun random(): Float = start + (end - start) * RandomSource.nextFloat()
}
