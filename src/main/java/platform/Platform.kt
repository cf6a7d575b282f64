package platform

import time.Clock

/**
 * What the platform gives the app: its clock and the queue its sounds' work runs on.
 */
object Platform {
    @JvmStatic
    fun now(): Long = Clock.now()

    private val queue by lazy { AudioQueue() }

    @JvmStatic
    fun getAudioQueue(): AudioQueue = queue
}
