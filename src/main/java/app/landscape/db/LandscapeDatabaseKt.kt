package app.landscape.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.landscape.data.Database
import kotlin.reflect.KClass

/** The schema used to create and migrate the database. */
public fun KClass<Database>.getLandscapeSchema(): SqlSchema<QueryResult.Value<Unit>> = LandscapeDatabase.Schema

/**
 * Instantiate Database with a driver.
 */
public fun KClass<Database>.createLandscapeDatabase(driver: SqlDriver): Database =
    LandscapeDatabase(driver)
