/*
 * Static, reassignable int resource ids. Only errorImage is read from the generated R class, when
 * this class initializes; the rest are fixed literals.
 */
package app.resources;

public abstract class ResourceIds {
    public static int titleId = 2131231185;

    public static int subtitleId = 2131231189;

    public static int iconId = 2131231196;

    public static int buttonId = 2131231197;

    public static int listId = 2131231198;

    public static int headerId = 2131231216;

    public static int footerId = 2131231218;

    public static int errorImage = yo.app.R.drawable.error_image;
}
