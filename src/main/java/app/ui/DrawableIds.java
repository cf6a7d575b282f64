/*
 * Holds two drawable ids as static, reassignable int fields with fixed values.
 */
package app.ui;

public abstract class DrawableIds {
    public static int emptyStateId = 2131558428;

    public static int placeholderId = 2131558819;
}
