/*
 * Drives the station map activity under Robolectric with three fixed stations and checks the
 * markers it draws and the result it returns. Each test calls start, which builds the activity
 * with a New York position in its intent and puts the stations into its view model. It then runs
 * the main looper and takes the map the provider made last. Markers are read by index, in the
 * order the map got them: the location marker, then one for each station, then one more for each
 * tap on a station. DebugFlags.premiumEnabled is global, so the After method turns it off after
 * each test.
 */
package village.stations

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.ViewModelProviders
import app.res.DrawableIds
import app.res.ViewIds
import mapkit.MapProvider
import maps.LatLng
import maps.MapView
import model.Station
import model.StationsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import util.BitmapUtil
import util.DebugFlags

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StationsMapFragmentTest {
    /**
     * Only LaGuardia is built with true as its last argument, and the premium test expects its
     * marker, and no other, to carry the premium bitmap.
     */
    private val central = Station("KNYC", 40.7789, -73.9692, "Central Park", "KNYC", "New York, NY", false)
    private val laGuardia = Station("KLGA", 40.7769, -73.8740, "LaGuardia", "KLGA", "Queens, NY", true)
    private val newark = Station("KEWR", 40.6925, -74.1687, "Newark", "KEWR", "Newark, NJ", false)
    /**
     * Set by start; the restart test drives the activity's lifecycle on through it.
     */
    private lateinit var controller: ActivityController<StationsMapActivity>

    @After
    fun premiumOff() {
        // Without this reset, the premium test's flag would still be on in the tests that run
        // after it.
        DebugFlags.premiumEnabled = false
    }

    /**
     * Starts the station map at New York with the stations the view model holds; the map is ready.
     */
    private fun start(vararg stations: Station): Pair<Activity, MapView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), StationsMapActivity::class.java)
            .putExtra("extra_lat", 40.73).putExtra("extra_long", -73.99)
        controller = Robolectric.buildActivity(StationsMapActivity::class.java, intent).create()
        // The stations go into the view model between create and start, so they are there before
        // the activity starts.
        ViewModelProviders.of(controller.get()).get(StationsViewModel::class.java).stations = stations.toList()
        controller.start().resume().visible()
        // Runs the work posted to the main looper, so the map and its markers exist before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get() to MapProvider.getInstance().lastMap
    }

    @Test
    fun aTappedStationIsSelectedAndReturnedAsTheResult() {
        val (activity, map) = start(central, laGuardia, newark)

        // The location marker, then one a station.
        assertTrue(map.clickMarker(map.markers[3]))
        activity.findViewById<Button>(ViewIds.SELECT_BUTTON).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("KEWR", result.getStringExtra("extra_station_id"))
        // A delta of 0.0 asks for the station's coordinates exactly.
        assertEquals(40.6925, result.getDoubleExtra("extra_lat", 0.0), 0.0)
        assertEquals(-74.1687, result.getDoubleExtra("extra_long", 0.0), 0.0)
    }

    @Test
    fun theMapIsCreatedOnceAndSetUpOnceAcrossRestarts() {
        val (activity, map) = start(central, laGuardia)
        // If the map were made or filled again on restart, the container would hold two children
        // and there would be more than three markers.
        controller.pause().stop().restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.findViewById<ViewGroup>(ViewIds.MAP_CONTAINER).childCount)
        // The location marker and the two stations' markers only.
        assertEquals(3, map.markers.size)
    }

    @Test
    fun aPremiumStationHasThePremiumMarkerWhilePremiumIsOnAndTheAppUnpaid() {
        DebugFlags.premiumEnabled = true
        val (activity, map) = start(central, laGuardia)

        val premium = BitmapUtil.fromResource(activity, DrawableIds.PREMIUM_STATION_MARKER)!!
        val plain = BitmapUtil.fromResource(activity, DrawableIds.STATION_MARKER)!!
        // Index 1 is Central Park's marker and index 2 LaGuardia's.
        assertTrue(map.markers[1].options.bitmap.sameAs(plain))
        assertTrue(map.markers[2].options.bitmap.sameAs(premium))
    }

    @Test
    fun theSelectedMarkerTakesTheStationMarkersPlaceUntilAnotherIsSelected() {
        val (_, map) = start(central, laGuardia)
        val (centralMarker, laGuardiaMarker) = map.markers.subList(1, 3)

        map.clickMarker(centralMarker)
        map.clickMarker(laGuardiaMarker)

        // Each tap adds a marker, Central Park's at 3 and LaGuardia's at 4. Selecting LaGuardia
        // hides the first selected marker and shows Central Park's own marker again.
        val (first, second) = map.markers.subList(3, 5)
        assertTrue(centralMarker.isVisible)
        assertFalse(laGuardiaMarker.isVisible)
        assertFalse(first.isVisible)
        assertTrue(second.isVisible)
        assertEquals(40.7769, second.options.position.latitude, 0.0)
        // A tap on the map away from any marker clears the selection: LaGuardia's own marker comes
        // back and its selected marker is hidden.
        map.click(LatLng(40.0, -74.0))
        assertTrue(laGuardiaMarker.isVisible)
        assertFalse(second.isVisible)
    }
}
