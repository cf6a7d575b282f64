package common

import util.DebugFlags

/**
 * The app's settings that its clips read.
 */
object AppConfig {
    /**
     * How much faster than real time the animations run.
     */
    val timeScale: Float
        get() = DebugFlags.timeScale
}
