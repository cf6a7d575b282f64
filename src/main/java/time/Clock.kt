package time

import android.os.SystemClock

/**
 * The app's clock: milliseconds since boot, not counting deep sleep.
 */
object Clock {
    @JvmStatic
    fun now(): Long = SystemClock.uptimeMillis()
}
