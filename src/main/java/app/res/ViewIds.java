/*
 * Keeps view resource ids in mutable static ints: five extra ids and twenty-six lettered ids given
 * as fixed numbers, then seven ids read from the generated R class.
 */
package app.res;

import yo.app.R;

public abstract class ViewIds {
    /**
     * These numbers are written literally and are not tied to R, so they only match the resources
     * if they are kept in step by hand.
     */
    public static int VIEW_ID_EXTRA_A = 2131362966;

    public static int VIEW_ID_EXTRA_B = 2131362968;

    public static int VIEW_ID_EXTRA_C = 2131362985;

    public static int VIEW_ID_EXTRA_D = 2131363077;

    public static int VIEW_ID_EXTRA_E = 2131363078;

    public static int VIEW_ID_A = 2131361924;

    public static int VIEW_ID_B = 2131361925;

    public static int VIEW_ID_C = 2131361995;

    public static int VIEW_ID_D = 2131362034;

    public static int VIEW_ID_E = 2131362139;

    public static int VIEW_ID_F = 2131362264;

    public static int VIEW_ID_G = 2131362338;

    public static int VIEW_ID_H = 2131362370;

    public static int VIEW_ID_I = 2131362472;

    public static int VIEW_ID_J = 2131362473;

    public static int VIEW_ID_K = 2131362476;

    public static int VIEW_ID_L = 2131362494;

    public static int VIEW_ID_M = 2131362506;

    public static int VIEW_ID_N = 2131362513;

    public static int VIEW_ID_O = 2131362711;

    public static int VIEW_ID_P = 2131362722;

    public static int VIEW_ID_Q = 2131362723;

    public static int VIEW_ID_R = 2131362724;

    public static int VIEW_ID_S = 2131362725;

    public static int VIEW_ID_T = 2131362727;

    public static int VIEW_ID_U = 2131362827;

    public static int VIEW_ID_V = 2131362868;

    public static int VIEW_ID_W = 2131362892;

    public static int VIEW_ID_X = 2131362901;

    public static int VIEW_ID_Y = 2131362926;

    public static int VIEW_ID_Z = 2131362931;

    /**
     * The ids from here down are taken from R, so they follow the resources whenever R is
     * regenerated.
     */
    public static int MAP_CONTAINER = R.id.map_container;

    public static int PROGRESS = R.id.progress;

    public static int BOTTOM_SHEET = R.id.bottom_sheet;

    public static int DETAILS_CONTAINER = R.id.details_container;

    public static int TITLE = R.id.title;

    public static int ADDRESS = R.id.address;

    public static int SELECT_BUTTON = R.id.select_button;
}
