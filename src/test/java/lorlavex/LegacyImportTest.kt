/*
 * Tests the import of old settings into the platform's location store, and the fix of station id
 * prefixes. The first test writes the old data and starts the main screen. It then checks the
 * imported landscape, location and station sections and the migration flags in the settings file.
 * The second runs each import task both on null and on a JSON lacking its section. The third loads
 * locations straight into the settings storage and runs the prefix fix alone. The private helpers
 * read a location's station id from its JSON.
 */
package lorlavex

import app.landscape.db.OldData
import java.io.File
import app.purge.SettingsHolder
import kotlinx.serialization.json.JsonElement
import location.LocationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.Platform
import rs.core.json.JsonUtil
import yo.activity.MainActivity
import yo.core.options.MigrationOptions

@RunWith(RobolectricTestRunner::class)
class LegacyImportTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Null when the location has no station object or no id in it.
     */
    private fun stationId(location: JsonElement): String? = JsonUtil.findString(JsonUtil.findObject(location, "station"), "id")

    /**
     * Maps each stored station entry's key to the id parsed from its JSON.
     */
    private fun stationIds(): Map<String, String?> =
        Platform.instance.locations().stations().all().mapValues { stationId(JsonUtil.parseObject(it.value)) }

    @Test
    fun theOldSettingsAreImportedAndTheAerisIdsFixedAsTheAppStarts() {
        OldData.write(context)
        // The import and the prefix fix both run as the activity starts, so setup alone produces
        // the state checked below.
        Robolectric.buildActivity(MainActivity::class.java).setup()

        val jsonMap = Platform.instance.locations().jsonMap()
        assertEquals("""{"enabled":true,"ids":["com.yowindow.village2","com.yowindow.seaside"]}""", jsonMap.getValue("landscape"))
        assertEquals("""{"2643743":{"name":"London"},"2988507":{"name":"Paris"},"recentLocations":{"2950159":{"name":"Berlin"}}}""",
            jsonMap.getValue("location"))
        // "Nowhere" has no server id.
        assertEquals(mapOf("2643743" to "PWS_KLONDON1", "2988507" to "MID_07150", "2950159" to "EDDT"), stationIds())
        val settings = JsonUtil.parseObject(OldData.settingsFile(context).readText())
        // Compared as parsed JSON, so key order and spacing in the file do not matter.
        assertEquals(JsonUtil.parseObject("""{"legacyDataImported":true,"aerisPrefixesFixed":true}"""),
            JsonUtil.findObject(settings, "migration"))
    }

    @Test
    fun eachImportRunsOnlyWhenItsSectionIsThere() {
        // The tasks need an open store; here it is a file in the cache directory.
        Platform.instance.open(File(context.cacheDir, "import.db"))
        // Each task runs twice: once with no JSON, and once with a JSON whose locations are empty
        // and which has no landscape or station section.
        for (json in listOf(null, JsonUtil.parseObject("""{"locations": {}, "recentLocations": {"1": {}}}"""))) {
            LandscapeTask(json).start()
            SaveLocationsTask(json).start()
            StationLocationsTask(json).start()
        }
        val jsonMap = Platform.instance.locations().jsonMap()
        // No landscape section was given, so none was written.
        assertNull(jsonMap.getValue("landscape"))
        // Only the recent location came through; the empty locations object added nothing.
        assertEquals("""{"recentLocations":{"1":{}}}""", jsonMap.getValue("location"))
        // Neither JSON held a station, so the station store stays empty.
        assertTrue(Platform.instance.locations().stations().all().isEmpty())
    }

    @Test
    fun aerisStationIdsGetThePwsPrefixUnlessTheyHaveOneOrMid() {
        val storage = SettingsHolder.instance.settings().storage
        storage.open(File(context.filesDir, "aeris.json"))
        // Five ids for one provider: lower-case pws:, no prefix, MID_, upper-case PWS_, and pws:
        // in front of MID_; a sixth location below uses metar.
        val ids = listOf("pws:KX1", "KX2", "MID_3", "PWS_4", "pws:MID_5")
        val locations = ids.mapIndexed { i, id -> """{"id": "$i", "station": {"id": "$id"}, "settings": {"current": "aeris"}}""" } +
            """{"id": "metar", "station": {"id": "pws:6"}, "settings": {"current": "metar"}}"""
        storage.json = JsonUtil.parseObject("""{"locations": {"location": [${locations.joinToString()}]}}""")
        LocationRegistry.load()
        FixAerisStationPrefixesTask().start()

        val saved = JsonUtil.parseObject(File(context.filesDir, "aeris.json").readText())
        // pws: becomes PWS_, a bare id gains PWS_, MID_ and PWS_ stay as they are, pws:MID_5 drops
        // to MID_5, and the metar location keeps pws:6.
        assertEquals(listOf("PWS_KX1", "PWS_KX2", "MID_3", "PWS_4", "MID_5", "pws:6"),
            JsonUtil.findArray(JsonUtil.findObject(saved, "locations"), "location")!!.map { stationId(it) })
        // The task also records in the migration options that it ran.
        assertTrue(MigrationOptions.isAerisPrefixesFixed())
    }
}
