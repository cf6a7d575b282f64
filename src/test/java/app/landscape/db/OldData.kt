package app.landscape.db

import android.content.Context
import app.main.FirstRunMigration
import java.io.File
import java.sql.DriverManager

/**
 * What the old app left: its database file at version 1 (then the location table only) and its
 * settings JSON (with the locations, one with an Aeris station whose id lacks its prefix).
 */
object OldData {
    /**
     * Four saved locations; "#nowhere" has an empty server object, and Berlin's station is read
     * through METAR rather than Aeris.
     */
    const val SETTINGS = """{
  "locationManager": {"random": {"enabled": true, "ids": ["com.yowindow.village2", "com.yowindow.seaside"]}},
  "favoriteLocations": {"2643743": {"name": "London"}, "2988507": {"name": "Paris"}},
  "recentLocations": {"2950159": {"name": "Berlin"}},
  "locations": {"location": [
    {"id": "2643743", "name": "London", "server": {"id": "2643743"}, "station": {"id": "pws:KLONDON1"}, "settings": {"current": "aeris"}},
    {"id": "2988507", "name": "Paris", "server": {"id": "2988507"}, "station": {"id": "MID_07150"}, "settings": {"current": "aeris"}},
    {"id": "2950159", "name": "Berlin", "server": {"id": "2950159"}, "station": {"id": "EDDT"}, "settings": {"current": "metar"}},
    {"id": "#nowhere", "name": "Nowhere", "server": {}}
  ]}
}"""

    fun databaseFile(context: Context): File = context.getDatabasePath(FirstRunMigration.DATABASE_NAME)

    fun settingsFile(context: Context): File = File(context.filesDir, FirstRunMigration.SETTINGS_FILE)

    /**
     * Writes the old database (version 1) and the old settings where the app finds them.
     */
    fun write(context: Context) {
        // The SQLite connection creates the database file but not its folder, which a fresh test
        // app may not have yet.
        databaseFile(context).parentFile!!.mkdirs()
        sql(databaseFile(context)) { statement ->
            statement.execute("CREATE TABLE location (locationId TEXT NOT NULL UNIQUE PRIMARY KEY, json TEXT NOT NULL)")
            statement.execute("CREATE UNIQUE INDEX index_location_locationId ON location(locationId)")
            // user_version is SQLite's schema version; 1 is what marks this file as the old
            // database for the migration.
            statement.execute("PRAGMA user_version = 1")
        }
        settingsFile(context).writeText(SETTINGS)
    }

    fun <T> sql(file: File, block: (java.sql.Statement) -> T): T {
        // Loads the sqlite-jdbc driver so DriverManager can resolve the jdbc:sqlite: URL.
        Class.forName("org.sqlite.JDBC")
        // Connection and statement are closed when the block returns, so the file is complete
        // before the app opens it.
        return DriverManager.getConnection("jdbc:sqlite:${file.path}").use { connection ->
            connection.createStatement().use(block)
        }
    }

    /**
     * The database's tables, each with its columns' names.
     */
    fun tables(statement: java.sql.Statement): Map<String, Set<String>> {
        // SQLite's own sqlite_-prefixed tables are left out, so only the app's tables are
        // compared.
        val names = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")
            .use { rows -> generateSequence { if (rows.next()) rows.getString(1) else null }.toList() }
        // One statement serves every query; each result set is closed before the next query runs
        // on it.
        return names.associateWith { table ->
            statement.executeQuery("PRAGMA table_info($table)")
                .use { rows -> generateSequence { if (rows.next()) rows.getString("name") else null }.toSet() }
        }
    }
}
