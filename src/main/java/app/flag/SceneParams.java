/*
 * A mutable holder of entries, a label, start, end and cancel callbacks, and an enabled switch
 * that defaults to false.
 */
package app.flag;

import callback.Callback;

public class SceneParams {
    public Entry[] entries;
    public String label;
    public Callback startCallback;
    public Callback endCallback;
    public Callback cancelCallback;
    public boolean enabled;

    public SceneParams() {
    }

    public SceneParams(boolean enabled) {
        this.enabled = enabled;
    }
}
