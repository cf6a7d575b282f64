package app.label

import landscape.LandscapePart

/**
 * The layer where the weather shows.
 */
class WeatherLayer : LandscapePart()
