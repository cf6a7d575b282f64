package app.purge

/**
 * The app's settings, as the host (the main screen) holds them.
 */
object SettingsHolder {
    /**
     * Whether the host's settings have loaded; the app sets it once they have.
     */
    var isHostLoaded = false
}
