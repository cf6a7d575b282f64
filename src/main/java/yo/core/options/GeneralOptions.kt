package yo.core.options

/**
 * The app's general options: when the cache is next purged, and where the weather and location info servers are.
 */
object GeneralOptions {
    /**
     * The time (epoch ms) of the next cache purge; 0 while none was planned.
     */
    @JvmStatic
    var nextPurgeTime = 0L

    /**
     * The weather server's base address, which the weather service posts to.
     */
    @JvmStatic
    var weatherServerUrl = "http://localhost/"

    /**
     * The location info server's base address, which a location's info is asked of.
     */
    @JvmStatic
    var locationInfoServerUrl = "http://localhost/"
}
