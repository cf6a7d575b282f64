package app.flag;

public final class ToggleFlag extends FlagBase {
    /**
     * The flag starts at the given value.
     */
    public ToggleFlag(boolean initial) { super(initial); }

    public final boolean isEnabled() { return this.enabled; }
    public final void setEnabled(boolean value) { this.enabled = value; }
}
