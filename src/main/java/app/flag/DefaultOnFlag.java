/*
 * A flag that starts enabled and exposes the inherited enabled field through a getter and setter.
 */
package app.flag;

public final class DefaultOnFlag extends FlagBase {
    /**
     * The flag starts enabled.
     */
    public DefaultOnFlag() { super(true); }

    public final boolean isEnabled() { return this.enabled; }
    public final void setEnabled(boolean value) { this.enabled = value; }
}
