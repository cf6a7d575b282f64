package yo.core.options;

/**
 * What the user has done with the HUD: shown it, hidden it, and whether its hint has been shown.
 */
public final class HudOptions {
    /**
     * These live only in static fields: they start false and last as long as the process.
     */
    private static boolean hudShown;
    private static boolean hudHidden;
    private static boolean hintShown;

    private HudOptions() {
    }

    public static void setHudShown(boolean shown) {
        hudShown = shown;
    }

    public static boolean isHudHidden() {
        return hudHidden;
    }

    public static void setHudHidden(boolean hidden) {
        hudHidden = hidden;
    }

    public static boolean isHintShown() {
        return hintShown;
    }

    public static void setHintShown(boolean shown) {
        hintShown = shown;
    }
}
