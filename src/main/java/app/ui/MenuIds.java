/*
 * Holds menu and item ids as static, reassignable ints; only finish is read from the generated R
 * class, and the rest are fixed literals.
 */
package app.ui;

import yo.app.R;

public abstract class MenuIds {
    public static int mainMenuId = 2131361812;

    public static int contextMenuId = 2131362066;

    public static int shareMenuId = 2131362985;

    public static int settingsMenuId = 2131363088;

    public static int finish = R.id.finish;
}
