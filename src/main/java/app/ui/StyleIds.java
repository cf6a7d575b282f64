/*
 * Holds one style resource id in a static, reassignable int field.
 */
package app.ui;

public abstract class StyleIds {
    public static int defaultStyleId = 2132213780;
}
