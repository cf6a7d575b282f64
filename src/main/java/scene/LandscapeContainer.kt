package scene

import context.LandscapeHolder
import egg.EggHunt
import landscape.LandscapeView
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.Renderer
import theme.Theme

/**
 * A landscape. init() builds it through doInit(); from then on its parts follow the renderer's
 * frames while it plays, until dispose().
 */
abstract class LandscapeContainer {
    lateinit var renderer: Renderer
        private set
    lateinit var context: LandscapeHolder
        private set
    var view: LandscapeView? = null
        private set
    var background: Theme? = null
        private set
    var isPlay = false
        private set
    val eggHunt = EggHunt()
    private val frameListener = EventListener<Long> { dt ->
        if (isPlay) {
            view?.root?.tick(dt)
        }
    }

    fun init(renderer: Renderer, context: LandscapeHolder) {
        this.renderer = renderer
        this.context = context
        log(TAG, "init ${this::class.simpleName}")
        doInit()
        renderer.ticker.changeEvent.add(frameListener)
    }

    fun setPlay(play: Boolean) {
        if (isPlay == play) {
            return
        }
        isPlay = play
        log(TAG, if (play) "play" else "pause")
        doPlayChange(play)
    }

    fun dispose() {
        log(TAG, "dispose ${this::class.simpleName}")
        renderer.ticker.changeEvent.remove(frameListener)
        doDispose()
    }

    fun setBackground(theme: Theme) {
        background = theme
    }

    fun setView(view: LandscapeView) {
        this.view = view
        view.root.init(view)
    }

    protected open fun doInit() {
    }

    protected open fun doDispose() {
        view?.root?.dispose()
        view?.dispose()
    }

    protected open fun doPlayChange(play: Boolean) {
    }

    companion object {
        private const val TAG = "Landscape"
    }
}
