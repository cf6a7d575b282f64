package app.wallpaper;

import location.Location;

import moment.MomentModel;

import app.purge.SettingsHolder;

public final class WallpaperScreen {
    private Location model;
    private MomentModel view;

    /**
     * Both the location and the moment model start enabled.
     */
    public WallpaperScreen() {
        Location location = new Location(SettingsHolder.INSTANCE.getModel().getLocationManager(), "wallpaper");
        location.config.enabled = true;
        this.model = location;
        this.view = new MomentModel(this.model, "Wallpaper moment model");
        this.view.moment.setEnabled(true);
    }

    /**
     * Despite its name this disposes the view and then the model, and leaves both fields set.
     */
    public final void update() {
        this.view.dispose();
        this.model.dispose();
    }

    public final Location getModel() { return this.model; }
    public final MomentModel getView() { return this.view; }
}
