/*
 * Keeps resource ids in mutable static ints: fourteen fixed numeric theme ids, plus the stations
 * map layout id taken from R. Because the fields are not final, any code can reassign them, and
 * every reader then sees the new value.
 */
package app.res;

import yo.app.R;

public abstract class ThemeIds {
    public static int THEME_ID_A = 2131558489;

    public static int THEME_ID_B = 2131558490;

    public static int THEME_ID_C = 2131558533;

    public static int THEME_ID_D = 2131558556;

    public static int THEME_ID_E = 2131558656;

    public static int THEME_ID_F = 2131558810;

    public static int THEME_ID_G = 2131558833;

    public static int THEME_ID_H = 2131558834;

    public static int THEME_ID_I = 2131558835;

    public static int THEME_ID_J = 2131558836;

    public static int THEME_ID_K = 2131558871;

    public static int THEME_ID_L = 2131558872;

    public static int THEME_ID_M = 2131558873;

    public static int THEME_ID_N = 2131558877;

    public static int STATIONS_MAP = R.layout.stations_map;
}
