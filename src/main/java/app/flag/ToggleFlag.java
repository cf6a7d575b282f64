package app.flag;

public final class ToggleFlag extends FlagBase {
    private boolean enabled;
    /**
     * The initial value goes to the base only; the local field starts false.
     */
    public ToggleFlag(boolean initial) { super(initial); }

    public final boolean isEnabled() { return this.enabled; }
    public final void setEnabled(boolean value) { this.enabled = value; }
}
