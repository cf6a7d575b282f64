package yo.lib.mp.model

/**
 * The app's model: the remote configuration and the licence.
 */
object YoModel {
    @JvmField
    val remoteConfig = RemoteConfig()

    val licenseManager = LicenseManager()

    val landscapeManager = LandscapeManager()
}
