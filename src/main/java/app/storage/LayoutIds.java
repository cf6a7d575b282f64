/*
 * Holds layout resource ids as static, reassignable int fields with fixed values.
 */
package app.storage;

public abstract class LayoutIds {
    public static int dialogLayoutId = 2131558657;

    public static int pageLayoutId = 2131558677;

    public static int rowLayoutId = 2131558798;

    public static int itemLayoutId = 2131558876;
}
