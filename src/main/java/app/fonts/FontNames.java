/*
 * Singleton that supplies the platform font family names for light and regular text; the private
 * constructor leaves INSTANCE as the only instance.
 */
package app.fonts;

public final class FontNames {
    public static final FontNames INSTANCE = new FontNames();

    private static final String regularFontName = "sans-serif";

    private FontNames() {
    }

    public final String getLightFontName() {
        return "sans-serif-light";
    }

    public final String getRegularFontName() {
        return regularFontName;
    }
}
