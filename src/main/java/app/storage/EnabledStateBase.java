/*
 * Permission callback base that carries one enabled flag, false until setEnabled changes it.
 */
package app.storage;

import app.permission.PermissionCallback;

public abstract class EnabledStateBase extends PermissionCallback {
    private boolean enabled;

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
