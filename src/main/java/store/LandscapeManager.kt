package store

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import app.landscape.data.Database
import java.io.File
import java.util.Properties
import rs.core.log
import transaction.Transaction

/**
 * The local landscape database, opened from its file: created there at the latest version, or
 * migrated from the version the file has (each step is logged); and its stores.
 */
class LandscapeManager(file: File) {
    private val driver = JdbcSqliteDriver("jdbc:sqlite:${file.path}", Properties(), Database.Schema, false,
        *Array(Database.Schema.version.toInt() - 1) { i -> AfterVersion(i + 1L) { log(TAG, "migrated to version ${i + 2}") } })
    private val database = Database(driver)
    private val jsonMap = JsonMapStore(database)
    private val stations = StationManager(database)

    fun transaction(block: Transaction.() -> Unit) {
        database.transaction { Transaction(this).block() }
    }

    fun jsonMap(): JsonMapStore = jsonMap

    fun stations(): StationManager = stations

    fun close() {
        driver.close()
    }

    private companion object {
        const val TAG = "LandscapeDatabase"

        init {
            // SQLite's JDBC driver, which registers itself as its class loads.
            Class.forName("org.sqlite.JDBC")
        }
    }
}
