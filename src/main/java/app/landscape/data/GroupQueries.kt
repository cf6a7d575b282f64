package app.landscape.`data`

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The queries on the landscape_group table (none is called yet).
 */
public class GroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
