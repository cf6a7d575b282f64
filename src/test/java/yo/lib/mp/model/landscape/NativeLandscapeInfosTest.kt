/*
 * Checks that NativeLandscapeInfos.load fills LandscapeInfoCollection so each of eleven short ids
 * is found with its display name. Among them, station and ocean carry a seven-day trial counter
 * and the other nine carry zero.
 */
package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeLandscapeInfosTest {
    @Test
    fun loadRegistersAllDescriptionsWithTrialsForStationAndOcean() {
        NativeLandscapeInfos.load()

        val names = mapOf(
            "village" to "Classic", "town" to "Town", "village2" to "Village",
            "americana" to "Americana", "station" to "Station", "valley" to "Valley",
            "seaside" to "Seaside", "airport" to "Airport", "oriental" to "Pagoda",
            "ocean" to "Ocean", "sky" to "Sky"
        )
        for ((shortId, name) in names) {
            val info = LandscapeInfoCollection.findByShortId(shortId)!!
            assertEquals(name, info.name)
            val trialDays = if (shortId == "station" || shortId == "ocean") 7 else 0
            // shortId is the assertion message, so a failure names the landscape.
            assertEquals(shortId, trialDays, info.trialDaysCounter)
        }
    }
}
