/*
 * Creates an enabled location named "wallpaper" from the shared settings model's location manager.
 * It then builds a moment model on that location, enables its moment, and exposes both objects
 * until dispose tears them down.
 */
package app.wallpaper;

import location.Location;

import moment.MomentModel;

import app.purge.SettingsHolder;

public final class WallpaperScreen {
    private Location location;
    private MomentModel momentModel;

    public WallpaperScreen() {
        // The location must be enabled and stored before the moment model is created, because the
        // model is built from this.location.
        Location location = new Location(SettingsHolder.INSTANCE.getModel().getLocationManager(), "wallpaper");
        location.config.enabled = true;
        this.location = location;
        this.momentModel = new MomentModel(this.location, "Wallpaper moment model");
        this.momentModel.moment.setEnabled(true);
    }

    /**
     * Disposes the moment model and then the location, and leaves both fields set.
     */
    public final void dispose() {
        this.momentModel.dispose();
        this.location.dispose();
    }

    public final Location getLocation() { return this.location; }
    public final MomentModel getMomentModel() { return this.momentModel; }
}
