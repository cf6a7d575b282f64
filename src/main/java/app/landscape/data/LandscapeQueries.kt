package app.landscape.`data`

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The queries on the landscape table (none is called yet).
 */
public class LandscapeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
