package app.main

import android.app.Activity
import android.content.Context
import android.view.View
import rs.core.log
import rs.lib.mp.pixi.TextureAtlas

/**
 * The app as one activity runs it: the activity, the view it shows, and the context its GL view
 * draws in.
 */
open class AndroidAppBase(val activity: Activity, val androidView: View?, val name: String) {
    var isDisposed = false
        private set

    /**
     * The app's core: the assets its landscapes share.
     */
    val core = Core()

    init {
        instance = this
        log(name, "created")
    }

    fun glContext(): Context = activity

    open fun dispose() {
        isDisposed = true
        log(name, "disposed")
    }

    class Core {
        val assets = Assets()
    }

    class Assets {
        /**
         * The texture atlas of the app's own clips (the smoke's puffs …).
         */
        val atlas: TextureAtlas? = TextureAtlas()
    }

    companion object {
        /**
         * The app last created.
         */
        lateinit var instance: AndroidAppBase
            private set
    }
}
