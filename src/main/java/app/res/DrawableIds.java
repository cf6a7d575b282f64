/*
 * Keeps drawable resource ids in mutable static ints: three are fixed numeric values and three are
 * taken from the generated R class.
 */
package app.res;

import yo.app.R;

public abstract class DrawableIds {
    public static int DRAWABLE_ID_A = 2131231118;

    public static int DRAWABLE_ID_B = 2131231119;

    public static int DRAWABLE_ID_C = 2131231120;

    public static int STATION_MARKER = R.drawable.station_marker;

    public static int PREMIUM_STATION_MARKER = R.drawable.premium_station_marker;

    public static int SELECTED_STATION_MARKER = R.drawable.selected_station_marker;
}
