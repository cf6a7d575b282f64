/*
 * Animates a single view, held weakly so that a gone view makes expand, fadeIn and fadeOut return
 * without doing anything. Results are reported through the onExpanded and onCollapsed signals,
 * always dispatched with null. The animating flag marks a running fade: fadeIn and fadeOut set it
 * before starting, and their listeners check and clear it. The companion's fadeOutAndHide stands
 * apart, using no instance state or signals.
 */
package app.ui2

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import debug.DebugLog
import java.lang.ref.WeakReference
import yo.app.R
import rs.core.event.Signal

/**
 * Expands and fades a single view, held through a weak reference.
 */
class ViewAnimator(view: View) {
    companion object {
        /**
         * Runs a fixed 500 ms linear fade, then sets the view GONE so it no longer takes layout
         * space.
         */
        fun fadeOutAndHide(view: View) {
            val fadeAnim: Animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out)

            fadeAnim.duration = 500
            fadeAnim.interpolator = LinearInterpolator()
            fadeAnim.setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    view.setVisibility(View.GONE)
                }
            })
            view.startAnimation(fadeAnim)
        }
    }

    /**
     * Dispatched when expand finishes, and when fadeIn or fadeOut ends.
     */
    @JvmField
    var onExpanded = Signal<Any?>()

    /**
     * Dispatched when a fadeIn starts while the animating flag is set.
     */
    @JvmField
    var onCollapsed = Signal<Any?>()

    private var fadeDuration: Long = 200

    private var expandDuration: Long = 300

    private val queue: MutableList<Any> = mutableListOf()

    private var viewRef = WeakReference<View>(view)

    private var animating = false

    fun expand() {
        val view: View? = viewRef.get()
        view?.let { this.expandView(it) }
    }

    /**
     * Slides the view down from one full height above its position, for example from y -120 to 0
     * when the height is 120, over expandDuration. A zero height is logged and skipped, with no
     * signal sent.
     */
    private fun expandView(view: View) {
        val height = view.height
        if (height == 0) {
            DebugLog.log("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", view)
            return
        }
        val anim: Animation = TranslateAnimation(0.0f, 0.0f, -height.toFloat(), 0.0f)
        anim.setDuration(expandDuration)
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { }

            override fun onAnimationRepeat(animation: Animation) { }

            override fun onAnimationEnd(animation: Animation) {
                onExpanded.dispatch(null)
            }
        })
        view.startAnimation(anim)
    }

    /**
     * The view is set INVISIBLE and the flag set before starting, so the start listener finds the
     * flag set, shows the view and dispatches onCollapsed; the end listener clears the flag.
     */
    fun fadeIn() {
        val view = viewRef.get() ?: return

        val animFadeIn = AnimationUtils.loadAnimation(view.context, R.anim.fade_in).apply {
            duration = fadeDuration
            interpolator = LinearInterpolator()
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    if (!this@ViewAnimator.isAnimating()) return
                    view.visibility = View.VISIBLE
                    onCollapsed.dispatch(null)
                }

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    animating = false
                    onExpanded.dispatch(null)
                }
            })
        }

        view.visibility = View.INVISIBLE
        animating = true
        view.startAnimation(animFadeIn)
    }

    fun fadeOut() {
        val view: View? = this.viewRef.get()
        if (view == null) return

        val fadeAnim: Animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out)

        fadeAnim.duration = fadeDuration
        fadeAnim.interpolator = LinearInterpolator()
        fadeAnim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) = Unit

            override fun onAnimationRepeat(animation: Animation) { }

            override fun onAnimationEnd(animation: Animation) {
                // Acts only if the flag is still set, and then hides the view, clears the flag and
                // dispatches onExpanded.
                if (!this@ViewAnimator.isAnimating()) return
                view.setVisibility(View.INVISIBLE)
                animating = false
                onExpanded.dispatch(null)
            }
        })

        this.animating = true
        view.startAnimation(fadeAnim)
    }

    fun isAnimating(): Boolean = this.animating

    /**
     * Affects only later expand calls, because expandView reads the value when it builds each
     * animation.
     */
    fun setExpandDuration(duration: Long) {
        this.expandDuration = duration
    }
}
