package app.flag;

public final class DefaultOnFlag extends FlagBase {
    private boolean enabled;
    /**
     * The passed true goes to the base, while the local field starts false.
     */
    public DefaultOnFlag() { super(true); }

    public final boolean isEnabled() { return this.enabled; }
    public final void setEnabled(boolean value) { this.enabled = value; }
}
