// Stands in for the map service's wrapper (maps): no map service runs here. The map keeps its
// markers, its camera and its style, and reports itself ready once created; a test taps the map or
// a marker through click and clickMarker.
package maps;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import rs.core.event.Signal;

public class MapView {
    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public static class UISettings {
        private boolean zoomControlsEnabled;

        public boolean isZoomControlsEnabled() {
            return zoomControlsEnabled;
        }

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }
    }

    private final Activity activity;
    private final Signal<Boolean> onMapReady = new Signal<>();
    private final List<Marker> markers = new ArrayList<>();
    private final UISettings uiSettings = new UISettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private String style;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;

    public MapView(Activity activity) {
        this.activity = activity;
    }

    public Signal<Boolean> getOnMapReady() {
        return onMapReady;
    }

    /**
     * Puts the map's view into the container and reports the map ready on the main looper.
     */
    public void createMapAndLoadAsync(int containerId) {
        ViewGroup container = activity.findViewById(containerId);
        container.addView(new View(activity));
        new Handler(Looper.getMainLooper()).post(() -> onMapReady.dispatch(true));
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public boolean isMapServiceAvailable() {
        return true;
    }

    public void showErrorDialog() {
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(LatLng position, float zoom, boolean animate) {
        cameraPosition = new CameraPosition(position, zoom);
    }

    public void loadStyle(int rawId) {
        try (InputStream in = activity.getResources().openRawResource(rawId)) {
            style = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getStyle() {
        return style;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarkerFromResource(MarkerOptions options) {
        return addMarker(options);
    }

    public Marker addMarkerFromBitmap(MarkerOptions options) {
        return addMarker(options);
    }

    private Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public UISettings getUISettings() {
        return uiSettings;
    }

    /**
     * A tap on the map where no marker is.
     */
    public void click(LatLng position) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(position);
        }
    }

    /**
     * A tap on a marker: the marker click listener answers whether it took the tap.
     */
    public boolean clickMarker(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }
}
