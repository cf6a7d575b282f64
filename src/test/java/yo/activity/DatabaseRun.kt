package yo.activity

import app.landscape.db.OldData
import location.LocationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.Platform

/**
 * Leaves the old app's database (version 1) and settings JSON where the app finds them, starts the
 * program, and prints the migration steps, the database's tables, and what the import wrote (the
 * random landscape, the favourite and recent locations, the station locations) read back, the
 * locations' station ids (an Aeris one fixed) and the settings; asserts nothing. The README says how to start it.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseRun {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Written before the activity is built, so its start finds the old data to migrate.
        OldData.write(context)
        // Printed before the start, so it can be compared with the settings read back at the end.
        println("old settings: ${OldData.settingsFile(context).readText()}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

        OldData.sql(OldData.databaseFile(context)) { statement ->
            println("database version ${statement.executeQuery("PRAGMA user_version").use { it.getInt(1) }}, tables:")
            OldData.tables(statement).forEach { (table, columns) -> println("  $table $columns") }
        }
        val locations = Platform.instance.locations()
        // getValue throws if the import wrote no such key.
        println("json_map \"landscape\": ${locations.jsonMap().getValue("landscape")}")
        println("json_map \"location\": ${locations.jsonMap().getValue("location")}")
        println("station locations:")
        locations.stations().all().forEach { (id, json) -> println("  $id $json") }
        LocationRegistry.all().forEach { (id, info) ->
            println("location $id ${info.name}: station ${info.station?.id}, current weather from ${info.getSetting("current")}")
        }
        // The same file read again, now after the import.
        println("settings: ${OldData.settingsFile(context).readText()}")
        controller.pause().stop().destroy()
    }
}
