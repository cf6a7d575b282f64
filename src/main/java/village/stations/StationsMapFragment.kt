/*
 * Shows stations as markers on a map and lets the user pick one, with a bottom sheet for the
 * selected station's details. The fragment forwards UI events to a StationsViewModel shared with
 * the activity and reacts to callbacks it registers on it. Station list updates add markers, and
 * selection changes swap a station's marker for a highlighted one. Sheet visibility changes show
 * or remove the details, and a result callback sets the chosen parameters as the result. The map
 * view is created with the view, loaded in onStart once the map service is available, and set up
 * when it reports ready, after which the view model is told the map is ready.
 */
package village.stations

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import app.res.DrawableIds
import app.LicenseUi
import app.res.ThemeIds
import app.res.ViewIds
import args.StationArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import util.DebugFlags
import details.StationDetailsFragment
import i18n.Strings
import lib.BoolIds
import lib.DimenIds
import lib.IconIds
import lib.RawIds
import app.logging.Logger
import mapkit.MapProvider
import maps.LatLng
import maps.MapView
import maps.Marker
import maps.MarkerOptions
import model.Station
import model.StationsViewModel
import rs.core.event.EventHandlers
import state.StationsState
import app.storage.BaseFragment
import util.BitmapUtil
import util.BundleUtil
import util.MapUtil
import views.ViewUtil
import yo.lib.mp.model.YoModel

class StationsMapFragment : BaseFragment() {
    private lateinit var viewModel: StationsViewModel
    private lateinit var rootView: View
    private var mapView: MapView? = null
    private var selectedMarker: Marker? = null
    /**
     * True once loading has been requested for the current view. onDestroyView resets it so the
     * next view's map gets loaded.
     */
    private var mapCreated = false
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>
    /**
     * These two maps let a marker click find its station and a selection change find that
     * station's marker.
     */
    private val markersByStationId = mutableMapOf<String, Marker>()
    private val stationIdByMarkerId = mutableMapOf<String, String>()

    /**
     * Held in a field so that onDestroyView removes the same instance that was added.
     */
    private val stationsObserver: (StationsState?) -> Unit = { value ->
        onStationsUpdate(value)
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Throws IllegalStateException without a container, since the inflater is taken from it.
        checkNotNull(container)
        rootView = ViewUtil.getInflater(container).inflate(ThemeIds.STATIONS_MAP, container, false)
        // Must follow the inflation, because it looks up the sheet inside rootView.
        setupBottomSheet()
        val activity = requireActivity()
        viewModel = ViewModelProviders.of(activity).get(StationsViewModel::class.java)
        // The let only groups the remaining setup. Its result is rootView, not the value returned
        // by addObserver.
        return viewModel.getStationsState().addObserver(stationsObserver).let {
            viewModel.setOnMoveCamera { latLng ->
                moveCameraTo(latLng)
            }
            viewModel.setOnSheetVisibilityChange { visible ->
                updateSheetVisibility(visible)
            }
            viewModel.setOnStationSelectionChange { station, selected ->
                onStationSelectionChange(station, selected)
            }
            viewModel.setOnShowLicenseInfo {
                LicenseUi.showInfo(activity)
            }
            viewModel.setOnResult { args ->
                finishWithResult(BundleUtil.fromMap(checkNotNull(args).getParams()))
            }
            // A fresh map view is created for each view but not loaded here; onStart loads it into
            // its container.
            val mapView = MapProvider.getInstance().createMap(activity)
            this.mapView = mapView
            mapView.getOnMapReady().addListener(
                EventHandlers.of { ready ->
                    if (ready) {
                        initMap()
                    }
                }
            )
            val params = MapUtil.fromBundle(this.requireArguments())
            viewModel.start(StationArgs(params))
            rootView
        }
    }

    private class SheetCallback : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    override fun onStart() {
        super.onStart()
        val serviceAvailable = checkMapService()
        // Loads at most once per view; later starts only forward onStart. If the service is
        // missing, the flag stays false and the next start checks again, showing the dialog again.
        if (!mapCreated && serviceAvailable) {
            mapView?.createMapAndLoadAsync(ViewIds.MAP_CONTAINER)
            mapCreated = true
        }
        mapView?.onStart()
        viewModel.onStart()
    }

    private fun checkMapService(): Boolean {
        // Having no map view yet counts as unavailable, and no dialog is shown.
        val mapView = mapView ?: return false
        if (mapView.isMapServiceAvailable) {
            return true
        }
        // Returns false after the error dialog, so no map is created while the map
        // service is unavailable.
        mapView.showErrorDialog()
        return false
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        // Removing the observer stops station updates from reaching a fragment whose view is gone.
        viewModel.getStationsState().removeObserver(stationsObserver)
        // The map goes with its view; a new view creates its own.
        mapView?.onDestroy()
        // Reset so that onStart loads the map of the next view.
        mapCreated = false
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // Delegates to the view model, whose answer says whether the press was handled.
        return viewModel.onBackPressed()
    }

    private fun finishWithResult(bundle: Bundle) {
        val intent = Intent()
        intent.putExtras(bundle)
        // The bundle comes from the view model's result args, converted in the onResult callback.
        setResult(Activity.RESULT_OK, intent)
    }

    private fun getProgressBar(): ProgressBar {
        return rootView.findViewById<ProgressBar>(ViewIds.PROGRESS)
    }

    private fun getBottomSheetView(): ViewGroup {
        return rootView.findViewById<ViewGroup>(ViewIds.BOTTOM_SHEET)
    }

    private fun getDetailsFragment(): StationDetailsFragment? {
        return getChildFragmentManager().findFragmentById(ViewIds.DETAILS_CONTAINER) as StationDetailsFragment?
    }

    private fun handleStationsUpdate(state: StationsState) {
        Logger.debug("StationsMapFragment", "handleStationsUpdate: $state")

        // The progress bar is visible only while loading. An error shows a toast, and a success
        // adds markers. Any other state only updates the progress bar.
        ViewUtil.setVisible(getProgressBar(), state.isLoading())

        if (state.isError()) {
            Toast.makeText(activity, Strings.translate("Error"), Toast.LENGTH_LONG).show()
        } else if (state.isSuccess()) {
            // A success with null data adds no markers.
            state.getData()?.let { stations ->
                showStations(stations)
            }
        }
    }

    private fun setupBottomSheet() {
        val root = getBottomSheetView()
        // prevent clicks to pass through
        root.setOnClickListener {
            this.onBottomSheetClick(it)
        }

        val behavior = BottomSheetBehavior.from(root)
        behavior.addBottomSheetCallback(SheetCallback())
        bottomSheetBehavior = behavior

        // Starts the sheet collapsed, the same state that hideBottomSheet sets later.
        hideBottomSheet()
    }

    private fun onBottomSheetClick(view: View) {
        // prevent click to pass through
    }

    private fun hideBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
    }

    private fun moveCameraTo(pos: LatLng) {
        val mapView = mapView ?: return
        // Reuses the current zoom, so only the map's center changes.
        val zoom = mapView.getCameraPosition().getZoom()
        mapView.moveCamera(pos, zoom, false)
    }

    private fun updateSheetVisibility(visible: Boolean) {
        if (visible) {
            // If no station is selected, a visible-sheet request shows nothing new.
            viewModel.getSelectedStation()?.let { station ->
                showStationDetails(station)
            }
        } else {
            hideBottomSheet()
            hideStationDetails()
        }
    }

    private fun initMap() {
        // Both extras fall back to fixed coordinates when the intent lacks them. requireIntent is
        // called before the map view check.
        val lat = requireIntent().getDoubleExtra("extra_lat", 40.705311)
        val lon = requireIntent().getDoubleExtra("extra_long", -74.2581954)
        val pos = LatLng(lat, lon)
        val mapView: MapView = mapView ?: return
        if (resources.getBoolean(BoolIds.CUSTOM_MAP_STYLE)) {
            mapView.loadStyle(RawIds.MAP_STYLE)
        }
        mapView.setOnMapClickListener {
            onMapTapped()
        }
        // The starting zoom is fixed here; later camera moves keep whatever zoom the map has at
        // that time.
        val zoom = 10.57f
        mapView.moveCamera(pos, zoom, false)
        // The location marker comes from a resource icon and is kept in neither lookup map, so
        // clicking it finds no station id.
        val selectedPos = LatLng(pos.getLatitude(), pos.getLongitude())
        mapView.addMarkerFromResource(
            MarkerOptions(IconIds.LOCATION_MARKER, selectedPos, 0.9f)
        )

        mapView.getUISettings().setZoomControlsEnabled(true)
        mapView.setOnMarkerClickListener { marker ->
            onMarkerClick(marker)
        }

        // Called last, after the listeners are set, so whatever the view model triggers next finds
        // a configured map.
        viewModel.onMapReady()
    }

    private fun onMapTapped() {
        viewModel.onMapClick()
    }

    private fun onMarkerClick(
        marker: Marker
    ): Boolean {
        // Returns true for station markers so the click is consumed. Other markers, such as the
        // location marker, return false.
        val stationId = stationIdByMarkerId[marker.getId()]
        if (stationId != null) {
            viewModel.selectStationById(stationId)
            return true
        }

        return false
    }

    private fun onStationSelectionChange(
        station: Station,
        selected: Boolean
    ) {
        Logger.debug("StationsMapFragment", "onStationSelectionChange: ${station.getId()}, selected=$selected")
        // Selecting adds a highlighted marker at the station and hides its normal marker.
        // Deselecting hides the latest highlighted marker and shows the normal one again.
        if (selected) {
            val mapView = mapView ?: return
            val pos = LatLng(station.getLatitude(), station.getLongitude())

            // Without a map view or a context, it returns before touching any marker, so the
            // normal marker stays visible.
            val bitmap = context?.let {
                BitmapUtil.fromResource(it, DrawableIds.SELECTED_STATION_MARKER)
            } ?: return

            // selectedMarker keeps the latest highlighted marker, which is the one a deselect
            // hides.
            selectedMarker = mapView.addMarkerFromBitmap(
                MarkerOptions(bitmap, pos, 1.0f)
            )
        } else {
            selectedMarker?.setVisible(false)
        }

        markersByStationId[station.getId()]?.setVisible(!selected)
    }

    private fun onStationsUpdate(value: StationsState?) {
        // Fails with IllegalStateException if the state holder delivers null.
        handleStationsUpdate(checkNotNull(value))
    }

    private fun hideStationDetails() {
        val fragment = getDetailsFragment()
        if (fragment != null) {
            getChildFragmentManager()
                .beginTransaction()
                .remove(fragment)
                .commit()
        }
    }

    private fun showStationDetails(station: Station) {
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        val context = requireActivity()

        val title = getBottomSheetView().findViewById<TextView>(ViewIds.TITLE)
        // The title shows the name followed by the code in parentheses, for example Central (CEN).
        title.setText(station.getName() + " (" + station.getCode() + ")")
        title.setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(context, IconIds.STATION),
            null, null, null
        )
        val spacing = context.getResources().getDimensionPixelSize(DimenIds.ICON_PADDING)
        title.setCompoundDrawablePadding(spacing)

        val addressView = getBottomSheetView().findViewById<TextView>(ViewIds.ADDRESS)
        addressView.setText(station.getAddress())

        val buttonView = getBottomSheetView().findViewById<Button>(ViewIds.SELECT_BUTTON)
        buttonView.setText(Strings.translate("Select"))
        // The listener captures the station shown now; each later call to showStationDetails sets
        // a new listener.
        buttonView.setOnClickListener {
            onSelectClicked(station, it)
        }

        // The details fragment gets this fragment's arguments and replaces whatever is in the
        // container, so only one details fragment is shown there at a time.
        val fragment = StationDetailsFragment().apply {
            setArguments(this@StationsMapFragment.arguments)
        }

        getChildFragmentManager()
            .beginTransaction()
            .replace(ViewIds.DETAILS_CONTAINER, fragment)
            .commit()
    }

    private fun onSelectClicked(
        station: Station,
        view: View
    ) {
        viewModel.confirmStation(station)
    }

    private fun showStations(stations: List<Station>) {
        Logger.debug("StationsMapFragment", "showStations: count=${stations.size}")
        // Both images are decoded once per list; without a context, no markers are added.
        val markerImage = context?.let {
            BitmapUtil.fromResource(it, DrawableIds.STATION_MARKER)
        } ?: return
        val premiumMarkerImage = context?.let {
            BitmapUtil.fromResource(it, DrawableIds.PREMIUM_STATION_MARKER)
        } ?: return

        stations.forEach { station ->
            val licenseManager = YoModel.licenseManager
            // The premium image is used only when the debug flag is on, the station is premium,
            // and the license is not unlimited. All other stations get the plain marker.
            val image = if (DebugFlags.premiumEnabled && station.isPremium() && !licenseManager.isUnlimited()) premiumMarkerImage else markerImage

            val pos =
                LatLng(station.getLatitude(), station.getLongitude())
            val options = MarkerOptions(image, pos, 1.0f)
            // With no map view, the station is skipped and neither map changes. A station id seen
            // again overwrites its entry, so it points at the newest marker.
            val marker = mapView?.addMarkerFromBitmap(options)
            if (marker != null) {
                markersByStationId[station.getId()] = marker
                stationIdByMarkerId[marker.getId()] = station.getId()
            }
        }
    }
}
