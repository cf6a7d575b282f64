/*
 * Holds view ids as static, reassignable int fields with fixed literal values; none of them is
 * read from the generated R class.
 */
package app.storage;

public abstract class ViewIds {
    public static int contentId = 2131362103;

    public static int progressId = 2131362258;

    public static int dialogId = 2131362473;

    public static int toolbarId = 2131362490;

    public static int emptyViewId = 2131362633;

    public static int errorViewId = 2131362743;

    public static int saveButtonId = 2131362851;

    public static int restoreButtonId = 2131362852;

    public static int migrationButtonId = 2131362853;

    public static int cancelButtonId = 2131362985;
}
