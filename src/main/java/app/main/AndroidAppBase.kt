package app.main

import android.app.Activity
import android.content.Context
import android.view.View
import rs.core.log

/**
 * The app as one activity runs it: the activity, the view it shows, and the context its GL view
 * draws in.
 */
open class AndroidAppBase(val activity: Activity, val androidView: View?, val name: String) {
    var isDisposed = false
        private set

    init {
        log(name, "created")
    }

    fun glContext(): Context = activity

    open fun dispose() {
        isDisposed = true
        log(name, "disposed")
    }
}
