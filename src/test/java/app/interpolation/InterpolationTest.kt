/*
 * Checks that the accelerate-decelerate interpolator eases from 0 to 1, slow at both ends, and
 * that a new one comes with each call; then checks that the integer and long evaluators
 * interpolate linearly.
 */
package app.interpolation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test

class InterpolationTest {
    @Test
    fun accelerateDecelerateEasesFromZeroToOne() {
        val interpolator = Interpolators.accelerateDecelerateInterpolator()
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-6f)
        assertEquals(0.5f, interpolator.getInterpolation(0.5f), 1e-6f)
        assertEquals(1f, interpolator.getInterpolation(1f), 1e-6f)
        assertTrue(interpolator.getInterpolation(0.25f) < 0.25f)
        assertTrue(interpolator.getInterpolation(0.75f) > 0.75f)
        assertNotSame(interpolator, Interpolators.accelerateDecelerateInterpolator())
    }

    @Test
    fun evaluatorsInterpolateAndTruncateTowardZero() {
        // 0 + 0.5 × 5 = 2.5 is expected as 2, and 0 + 0.5 × -5 = -2.5 as -2, so the result
        // truncates toward zero rather than rounding down.
        assertEquals(2, IntEvaluator().evaluate(0.5f, 0, 5))
        assertEquals(-2, IntEvaluator().evaluate(0.5f, 0, -5))
        assertEquals(150L, LongEvaluator().evaluate(0.5f, 100L, 200L))
    }
}
