/*
 * Runs the TV activity three times under Robolectric against a MockWebServer whose URL is stored
 * in GeneralOptions.locationInfoServerUrl before any activity starts. The dispatcher runs on the
 * server's thread and blocks on a latch until the loading state has been printed. After that,
 * waitFor sleeps and idles the main looper until the load fragment reflects the answer. The first
 * request gets a 500 and later ones a JSON body echoing the requested id, so one Retry click leads
 * to a successful load. screen tells the two layouts apart by whether the no-location view is
 * visible.
 */
package yo.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.purge.SettingsHolder
import app.tv.LocationInfoLoadFragment
import app.tv.landscape.TvLandscapeOrganizerFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.core.options.GeneralOptions
import yo.tv.TvActivity

/**
 * Starts the TV screen with no location selected, then with Munich named by the intent: its info is
 * loaded from a server on this machine that fails once, Retry is clicked, the info loads and the
 * location shows; its Landscapes button opens the organizer. Prints each step; asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class TvRun {
    @Test
    fun run() {
        val server = MockWebServer()
        var requests = 0
        // The first answer waits until the loading screen has been printed.
        val loadingPrinted = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Waits at most 10 seconds. If the latch is never counted down, the answer is
                // still sent after the timeout.
                loadingPrinted.await(10, TimeUnit.SECONDS)
                println("server: ${request.method} ${request.path}")
                // requests++ == 0 tests the count before the increment, so only the first request
                // gets 500. A query with id=2867714 comes back as "id": "2867714", and a request
                // without an id parameter echoes null.
                return if (requests++ == 0) MockResponse().setResponseCode(500)
                else MockResponse().setBody("""{"id": "${request.requestUrl.queryParameter("id")}", "name": "Munich"}""")
            }
        }
        server.start()
        // Set before the first activity is built, so any load it starts goes to this server.
        GeneralOptions.locationInfoServerUrl = server.url("/").toString()
        println("location info server: ${GeneralOptions.locationInfoServerUrl}")

        val first = Robolectric.buildActivity(TvActivity::class.java, Intent()).setup()
        println("no location selected: ${screen(first.get())}")
        first.pause().stop().destroy()

        val intent = Intent().putExtra(TvActivity.EXTRA_LOCATION, "2867714").putExtra(Intent.EXTRA_TITLE, "Munich")
        val activity = Robolectric.buildActivity(TvActivity::class.java, intent).setup().get()
        // single() throws unless exactly one LocationInfoLoadFragment is attached.
        val load = activity.supportFragmentManager.fragments.filterIsInstance<LocationInfoLoadFragment>().single()
        println("loading: title '${load.getTitle()}', spinner shown: ${activity.supportFragmentManager.fragments.any { it is LocationInfoLoadFragment.SpinnerFragment }}")
        // Released only after the loading line is printed, so the spinner check above sees the
        // state before any answer arrives.
        loadingPrinted.countDown()
        // A non-null message is taken as the sign that the failed first answer has been shown.
        waitFor { load.message != null }
        val retry = load.requireView().requireViewById<Button>(androidx.leanback.R.id.button)
        println("failed: title '${load.getTitle()}', message '${load.message}', button '${retry.text}', spinner shown: ${activity.supportFragmentManager.fragments.any { it is LocationInfoLoadFragment.SpinnerFragment }}")
        retry.performClick()
        println("Retry clicked: title '${load.getTitle()}'")
        // The load fragment being removed from the activity is taken as the end of loading, and
        // its locationInfo is read after that.
        waitFor { !load.isAdded }
        println("loaded: ${load.locationInfo?.id} ${load.locationInfo?.name}, selected ${SettingsHolder.model.locationManager.selectedId}; ${screen(activity)}")

        activity.requireViewById<View>(R.id.landscapes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val organizer = activity.supportFragmentManager.fragments.filterIsInstance<TvLandscapeOrganizerFragment>().single()
        val child = organizer.childFragmentManager.findFragmentById(R.id.fragment_container)
        // The infix and binds tighter than !=, so this tests only the IMMERSIVE bit of the decor
        // view's flags.
        val immersive = activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0
        println("Landscapes clicked: ${child?.javaClass?.simpleName} with arguments ${child?.arguments}, immersive: $immersive")

        // A new activity without a location extra, printed to show whether the selection made
        // above carries over.
        val again = Robolectric.buildActivity(TvActivity::class.java, Intent()).setup()
        println("started again: ${screen(again.get())}")
        server.shutdown()
    }

    /**
     * When no_location is not VISIBLE, the location_name text is printed instead.
     */
    private fun screen(activity: FragmentActivity): String =
        if (activity.requireViewById<View>(R.id.no_location).visibility == View.VISIBLE) "'${activity.requireViewById<TextView>(R.id.no_location).text}'"
        else "location '${activity.requireViewById<TextView>(R.id.location_name).text}' with its Landscapes button"

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper between checks so main-thread
     * work runs. It returns silently on timeout, leaving the next print to show the unmet state.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
