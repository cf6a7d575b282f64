/*
 * Checks the landscape database's migrations against a fresh create: once by starting the app on
 * the old version-1 data, and once by running each step alone and comparing tables after it. Both
 * end by matching created(), so a migration path that differs from a new install fails.
 */
package app.landscape.db

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import app.landscape.data.Database
import java.io.File
import java.util.Properties
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.activity.MainActivity

@RunWith(RobolectricTestRunner::class)
class LandscapeDatabaseTest {
    private fun file(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name)

    /**
     * The tables and columns of a database that create() made, as a new install has them.
     */
    private fun created(): Map<String, Set<String>> {
        val file = file("created.db")
        // create() runs on its own file through its own driver, which use closes before OldData
        // reads the schema back.
        JdbcSqliteDriver("jdbc:sqlite:${file.path}", Properties()).use { Database.Schema.create(it) }
        return OldData.sql(file) { OldData.tables(it) }
    }

    @Test
    fun theOldDatabaseIsMigratedToTheLatestVersionAsTheAppStarts() {
        val context = RuntimeEnvironment.getApplication()
        OldData.write(context)
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // After setup the file must stand at user_version 14, the version the other test's 13
        // steps reach from 1, with the same tables and columns as a new install.
        OldData.sql(OldData.databaseFile(context)) { statement ->
            assertEquals(14, statement.executeQuery("PRAGMA user_version").use { it.getInt(1) })
            assertEquals(created(), OldData.tables(statement))
        }
    }

    @Test
    fun eachStepAddsItsTablesAndColumnsAndTheLastEndsAsCreateDoes() {
        val added = listOf(
            "landscape_showcase" to setOf("id", "timestamp", "group_count", "is_first_load", "version_check_timestamp"),
            "landscape_group" to setOf("id", "group_id", "showcase_id", "server_json", "local_json"),
            "landscape" to setOf("landscape_id", "is_new", "is_notified", "is_reload_pending", "timestamp",
                "portrait_info", "landscape_info", "files_expiration_gmt"),
            "appdata_files" to setOf("file_path", "expiration_gmt"),
            "landscape_showcase" to setOf("server_json"),
            "landscape" to setOf("trial_days_counter", "is_trial_day_notification_pending"),
            "landscape" to setOf("trial_timestamp"),
            "landscape" to setOf("like_status", "server_json"),
            "landscape" to setOf("views_json"),
            "json_map" to setOf("id", "json"),
            "landscape" to setOf("custom_json"),
            "landscape" to setOf("is_rewarded_trial"),
            "landscape" to setOf("open_counter"),
            "landscape" to setOf("server_version_check_timestamp"),
        )
        // The steps: step 1 adds the first two entries, and each step after it one entry.
        val steps = listOf(added.take(2)) + added.drop(2).map { listOf(it) }
        val file = file("old.db")
        // Version 1 had only the location table, so the step run starts from it and expected
        // starts with its two columns.
        OldData.sql(file) { it.execute("CREATE TABLE location (locationId TEXT NOT NULL UNIQUE PRIMARY KEY, json TEXT NOT NULL)") }
        var expected = mapOf("location" to setOf("locationId", "json"))
        JdbcSqliteDriver("jdbc:sqlite:${file.path}", Properties()).use { driver ->
            for ((i, step) in steps.withIndex()) {
                // Step i migrates version i + 1 to i + 2: the first, 1 to 2, adds
                // landscape_showcase and landscape_group; the last, 13 to 14, adds
                // server_version_check_timestamp.
                val version = i + 1L
                // Step 5 is the one that adds the trial columns, so the row goes in just before
                // it, with the eight columns landscape has by then.
                if (version == 5L) {
                    // A landscape that was there before the trial columns gets a trial of 3 days.
                    driver.execute(null, "INSERT INTO landscape VALUES ('l', 0, 0, 0, 0, NULL, NULL, 0)", 0)
                }
                Database.Schema.migrate(driver, version, version + 1)
                // Each step's columns join any the table already had, so landscape's set grows
                // over several steps while the map keeps one entry per table.
                expected = expected + step.map { (table, columns) -> table to expected[table].orEmpty() + columns }
                assertEquals("after step $version", expected, OldData.sql(file) { OldData.tables(it) })
            }
        }
        OldData.sql(file) { statement ->
            assertEquals(3, statement.executeQuery("SELECT trial_days_counter FROM landscape").use { it.getInt(1) })
        }
        assertEquals(created(), expected)
    }
}
