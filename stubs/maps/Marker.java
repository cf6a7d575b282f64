// Stands in for the map service's wrapper (maps): a marker on the map, with its id, what it was made
// of and whether it shows.
package maps;

public class Marker {
    private final String id;
    private final MarkerOptions options;
    private boolean visible = true;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
