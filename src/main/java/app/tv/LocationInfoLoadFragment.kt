/*
 * Android TV leanback fragment that loads LocationInfo for locationId while a spinner covers the
 * screen. onCreate adds the spinner, and onStart creates and starts a LocationInfoTask whose
 * finish events go to LoadTaskListener. On success the listener drops the spinner and calls
 * dismiss, which dispatches onLoaded and removes this fragment; on failure it shows a retry button
 * that restarts the same task. onStop dismisses unless dismiss already ran, so leaving the screen
 * ends the load.
 */
package app.tv

import app.locationinfo.LocationInfo
import app.locationinfo.LocationInfoRequest
import app.locationinfo.LocationInfoTask
import i18n.Strings
import util.DebugFlags
import app.resources.ResourceIds
import yo.app.R
import rs.core.formatStackTrace
import rs.core.event.EventListener
import rs.core.event.Signal
import rs.core.task.TaskEvent
import androidx.fragment.app.Fragment
import androidx.leanback.app.ErrorSupportFragment
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

class LocationInfoLoadFragment : ErrorSupportFragment() {
    @JvmField
    var locationId: String? = null
    @JvmField
    var title: String? = null
    /**
     * Copied from the task on every finish event, so onLoaded listeners may still see null.
     */
    @JvmField
    var locationInfo: LocationInfo? = null
    private var infoLoadTask: LocationInfoTask? = null
    /**
     * Set by dismiss so that onStop doesn't dismiss a second time.
     */
    private var cancelled = false
    private lateinit var spinnerFragment: SpinnerFragment

    @JvmField
    var onLoaded: Signal<Unit> = Signal<Unit>()
    private val loadListener = LoadTaskListener()

    private fun dismiss() {
        // onLoaded fires even when loading failed or locationId was missing, so listeners must
        // check locationInfo.
        this.cancelled = true
        infoLoadTask?.let { task ->
            if (task.isRunning) task.cancel()
        }
        onLoaded.dispatch()
        val activity = requireActivity()
        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        ft.remove(this.spinnerFragment)
        ft.remove(this).commitAllowingStateLoss()
        // Once the activity has saved its state (leaving the screen), the back stack entry stays.
        if (!fm.isStateSaved) {
            fm.popBackStack()
        }
    }

    /**
     * A title of "Home" gives "Home - Loading..." with both words translated.
     */
    private fun getLoadingTitle(): String = this.title + " - " + Strings.translate("Loading") + "..."

    // show retry button
    private fun showNetworkError(
        task: TaskEvent.Retryable?,
        error: Exception
    ) {
        val errorIcon =
            resources.getDrawable(ResourceIds.errorImage, null)
        setTitle(this.title)
        setImageDrawable(errorIcon)
        setMessage(Strings.translate("Network error"))
        setDefaultBackground(true)
        setButtonText(Strings.translate("Retry"))
        // The retry reuses the original task, whose listener stays attached after an error, so its
        // next finish event reaches LoadTaskListener again.
        setButtonClickListener { button ->
            setTitle(getLoadingTitle())
            if (task != null) {
                task.retry(true, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(this.getLoadingTitle())
        this.spinnerFragment = SpinnerFragment()
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        // The spinner goes into the activity's search_fragment container, not into this fragment's
        // own view.
        ft.add(R.id.search_fragment, this.spinnerFragment).commit()
    }

    override fun onStart() {
        super.onStart()
        // infoLoadTask is cleared only when a load finishes or is cancelled, so a second start
        // while it is still held throws.
        if (this.infoLoadTask != null) throw RuntimeException("infoLoadTask is not null")
        val id = this.locationId
        if (id == null) {
            if (DebugFlags.isDebug) {
                throw RuntimeException("locationId is null, unexpected")
            }
            DebugFlags.logError(
                "LocationInfoLoadFragment.doStart(), locationId=null",
                formatStackTrace()
            )
            this.dismiss()
            return
        }
        val request = LocationInfoRequest(id)
        request.clientName = "LocationInfoLoadFragment"
        val task = LocationInfoTask(request)
        task.onFinishSignal.add(this.loadListener)
        this.infoLoadTask = task
        task.start()
    }

    override fun onStop() {
        super.onStop()
        if (!this.cancelled) {
            this.dismiss()
        }
    }

    /**
     * Centres a ProgressBar at the dimen sizes when the container is a FrameLayout; otherwise the
     * bar keeps its default layout params.
     */
    class SpinnerFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            checkNotNull(container)
            val spinner = ProgressBar(container.context)
            if (container is FrameLayout) {
                val r = resources
                val width = r.getDimensionPixelSize(R.dimen.spinner_width)
                val height = r.getDimensionPixelSize(R.dimen.spinner_height)
                spinner.layoutParams = FrameLayout.LayoutParams(width, height, Gravity.CENTER)
            }
            return spinner
        }
    }

    private inner class LoadTaskListener : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val task = checkNotNull(infoLoadTask)
            locationInfo = task.locationInfo
            // A cancelled task only detaches the listener, leaving the UI alone.
            if (task.isCancelled) {
                task.onFinishSignal.remove(this)
                infoLoadTask = null
                return
            }
            val activity = requireActivity()
            val fm = activity.supportFragmentManager
            val ft = fm.beginTransaction()
            ft.remove(spinnerFragment).commit()

            val error = task.error
            if (error != null) {
                // On error the listener and the task are kept, so a retry reports back here.
                value.consume()
                showNetworkError(
                    value.target,
                    error
                )
                return
            }
            task.onFinishSignal.remove(this)
            infoLoadTask = null
            dismiss()
        }
    }
}
