package app.landscape.`data`

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The queries on the landscape_showcase table (none is called yet).
 */
public class ShowcaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
