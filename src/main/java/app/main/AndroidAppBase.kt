package app.main

import android.app.Activity
import android.content.Context
import android.view.View
import rs.core.log
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.thread.ThreadController
import yo.lib.gl.GlView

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

    /**
     * The main screen, its UI in the GL view.
     */
    val mainScreen = MainScreen()

    /**
     * The GL view the app draws in, once the activity has made it.
     */
    var glView: GlView? = null

    init {
        instance = this
        log(name, "created")
    }

    fun glContext(): Context = activity

    /**
     * Runs blocks on the GL thread, at the GL view's next frame.
     */
    fun getGlThreadController(): ThreadController? = glView?.renderer?.getThreadController()

    fun isGlReady(): Boolean = glView?.isSurfaceCreated == true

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
