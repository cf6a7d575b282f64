package platform

import time.Clock

/**
 * What the platform gives the app: its clock.
 */
object Platform {
    @JvmStatic
    fun now(): Long = Clock.now()
}
