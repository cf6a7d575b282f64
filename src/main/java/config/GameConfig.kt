package config

object GameConfig {
    /**
     * Set while a staged showcase scene is on, rather than the landscape's own life.
     */
    @JvmField
    var sceneMode = false
}
