/*
 * A singleton that hands out three fixed lists of scene path names, grouped as home-out, home-in
 * and track entries. Each getter returns the stored array, so a write through it is seen by all
 * callers.
 */
package app.scene;

public final class SceneNames {
    public static final SceneNames INSTANCE = new SceneNames();
    private SceneNames() {
    }

    private static final String[] HOME_OUT_IDS = {
            "home_out/homeout_happy",
            "home_out/homeout_sad",
            "home_out/home_out",
    };

    private static final String[] HOME_IN_IDS = {
            "home_in/scene",
            "home_in/direct",
            "home_in",
            "home_in/scene_pig2"
    };

    private static final String[] TRACK_IDS = {
            "tracks/head1/right_profil",
            "tracks/head1/34",
            "tracks/head1/34_to_anfas",
            "tracks/head1/anfas_to_flip34",
    };

    public final String[] getTrackIds() { return TRACK_IDS; }
    public final String[] getHomeInIds() { return HOME_IN_IDS; }
    public final String[] getHomeOutIds() { return HOME_OUT_IDS; }
}
