/*
 * Lists eight style key names, including the "color" and "alpha" keys that LocationScreen reads,
 * and returns the same array on every call.
 */
package app.theme;

public abstract class ThemeKeys {
    private static final String[] KEYS = {
            "alpha",
            "color",
            "backgroundAlpha",
            "backgroundColor",
            "minorColor",
            "darkBackgroundAlpha",
            "darkBackgroundColor",
            "highlightColor"
    };
    public static final String[] getKeys() { return KEYS; }
}
