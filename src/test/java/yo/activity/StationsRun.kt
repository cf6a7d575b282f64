/*
 * Creates the station map activity and fills its StationsViewModel between create and start, so
 * the stations are there before start, resume and the map-ready callback run. The map is reached
 * through MapProvider.getInstance().lastMap, the last map the provider created. A marker tap goes
 * through MapView.clickMarker, which answers false when no marker click listener is set. The
 * bottom sheet's views are found by ViewIds constants, and the result is read from Robolectric's
 * shadow of the activity.
 */
package yo.activity

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import app.res.ViewIds
import mapkit.MapProvider
import model.Station
import model.StationsViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import village.stations.StationsMapActivity

/**
 * Starts the station map (its activity's own intent, centred on New York) with three stations in its
 * view model, prints the map once ready, taps a station's marker on the stand-in map, prints the
 * bottom sheet, clicks Select and prints the activity's result; asserts nothing. The README says how
 * to start it.
 */
@RunWith(RobolectricTestRunner::class)
class StationsRun {
    @Test
    fun run() {
        val intent = Intent(RuntimeEnvironment.getApplication(), StationsMapActivity::class.java)
            .putExtra("extra_lat", 40.73).putExtra("extra_long", -73.99)
        val controller = Robolectric.buildActivity(StationsMapActivity::class.java, intent).create()
        // ViewModelProviders.of on the activity returns its activity-scoped instance, which lives
        // as long as the activity, so the list set here stays with it.
        ViewModelProviders.of(controller.get()).get(StationsViewModel::class.java).stations = listOf(
            Station("KNYC", 40.7789, -73.9692, "Central Park", "KNYC", "New York, NY", false),
            Station("KLGA", 40.7769, -73.8740, "LaGuardia", "KLGA", "Queens, NY", true),
            Station("KEWR", 40.6925, -74.1687, "Newark", "KEWR", "Newark, NJ", false)
        )
        controller.start().resume().visible()
        // Idling runs work posted to the main looper, such as the map-ready dispatch that
        // MapView.createMapAndLoadAsync posts.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val map = MapProvider.getInstance().lastMap

        println("camera: ${map.cameraPosition.target} zoom ${map.cameraPosition.zoom}, style: ${map.style?.length} chars, zoom controls: ${map.uiSettings.isZoomControlsEnabled}")
        map.markers.forEach { println("marker ${it.id} at ${it.options.position} visible ${it.isVisible}") }

        // Index 3 is the fourth marker added, with id m3, since addMarker numbers markers by list
        // size. Fewer than four markers makes this throw IndexOutOfBoundsException.
        val tapped = map.markers[3]
        // taken is the click listener's own answer, or false when no listener is set.
        println("tap marker ${tapped.id}: taken ${map.clickMarker(tapped)}")
        shadowOf(Looper.getMainLooper()).idle()
        println("camera: ${map.cameraPosition.target} zoom ${map.cameraPosition.zoom}")
        map.markers.forEach { println("marker ${it.id} at ${it.options.position} visible ${it.isVisible}") }
        val title = activity.findViewById<TextView>(ViewIds.TITLE)
        val address = activity.findViewById<TextView>(ViewIds.ADDRESS)
        val select = activity.findViewById<Button>(ViewIds.SELECT_BUTTON)
        println("sheet: '${title.text}', '${address.text}', button '${select.text}'")

        select.performClick()
        val result = shadowOf(activity).resultIntent
        // Keys are sorted so the line prints in a fixed order. A missing result intent, or one
        // without extras, throws here.
        println("result ${shadowOf(activity).resultCode}: " + result.extras!!.keySet().sorted().joinToString { "$it=${result.extras!!.get(it)}" })
    }
}
