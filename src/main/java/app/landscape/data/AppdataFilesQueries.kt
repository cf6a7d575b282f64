package app.landscape.`data`

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The queries on the appdata_files table (none is called yet).
 */
public class AppdataFilesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
