// Stands in for the map service's provider (mapkit): it creates the stand-in map (maps.MapView) and
// keeps the last one it created, for a test to reach.
package mapkit;

import android.app.Activity;
import maps.MapView;

public class MapProvider {
    private static final MapProvider instance = new MapProvider();
    private MapView lastMap;

    public static MapProvider getInstance() {
        return instance;
    }

    public MapView createMap(Activity activity) {
        lastMap = new MapView(activity);
        return lastMap;
    }

    public MapView getLastMap() {
        return lastMap;
    }
}
