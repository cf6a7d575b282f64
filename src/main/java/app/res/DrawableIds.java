package app.res;

public abstract class DrawableIds {
    /**
     * These fields are public and not final, so other code can reassign them.
     */
    public static int DRAWABLE_ID_A = 2131231118;

    public static int DRAWABLE_ID_B = 2131231119;

    public static int DRAWABLE_ID_C = 2131231120;
}
