/*
 * Checks the landscape state's daylight against a day phase set by hand on a holder built with
 * null. It runs without a Robolectric runner: phases 0, 0.2 and 0.8 are dark with no light, and
 * 0.3 and 0.5 give partial and full light.
 */
package context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ContextStateTest {
    @Test
    fun daylightIsNoneWhileDarkAndFullFromAThirdOfTheDayToTwoThirds() {
        val state = LandscapeHolder(null).state
        for (phase in listOf(0.0, 0.2, 0.8)) {
            state.dayPhase.setValue(phase)
            assertTrue(state.isDark())
            assertEquals(0f, state.lightIntensity, 0f)
        }
        // At 0.3 the morning is under way, and light is only partial: about 0.618 rather than 1.
        state.dayPhase.setValue(0.3)
        assertTrue(state.isMorning())
        assertEquals(0.618f, state.lightIntensity, 1e-3f)
        // Half the day lies inside the full-light span from a third to two thirds, so intensity is
        // exactly 1.
        state.dayPhase.setValue(0.5)
        assertFalse(state.isMorning())
        assertEquals(1f, state.lightIntensity, 0f)
    }
}
