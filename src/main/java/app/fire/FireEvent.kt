package app.fire

/**
 * From the hour of the day time (0 to 24) on, the fire is in the state ("ok" burning, "" out).
 */
class FireEvent(val time: Float, val state: String)
