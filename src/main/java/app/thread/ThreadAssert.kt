package app.thread

import android.os.Looper

/**
 * Checks that the caller runs on the main (UI) thread.
 */
object ThreadAssert {
    @JvmStatic
    fun check() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not the main thread: ${Thread.currentThread().name}" }
    }
}
