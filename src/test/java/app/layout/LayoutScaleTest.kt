/*
 * Checks the layout scale under Robolectric: 0.35 on a normal screen, and 0.525 (0.35 × 1.5) with
 * the large qualifier.
 */
package app.layout

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LayoutScaleTest {
    @Test
    fun normalScreen() {
        assertEquals(0.35f, LayoutScale.INSTANCE.scale, 1e-6f)
    }

    @Test
    @Config(qualifiers = "large")
    fun largeScreenScalesByHalfAgain() {
        assertEquals(0.525f, LayoutScale.INSTANCE.scale, 1e-6f)
    }
}
