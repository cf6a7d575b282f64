package yo.lib.mp.model

import app.locationinfo.LocationInfo
import yo.lib.mp.model.landscape.RandomLandscapeController

/**
 * Which landscape the app shows: the default one, and the random one's turns.
 */
class LandscapeManager {
    /**
     * The landscape shown where a location has none of its own.
     */
    var defaultLandscapeId = "com.yowindow.seaside"

    val randomController = RandomLandscapeController(defaultLandscapeId)

    companion object {
        /**
         * The landscape chosen for the location, null when it has none.
         */
        fun findLandscapeId(info: LocationInfo): String? = info.landscapeId
    }
}
