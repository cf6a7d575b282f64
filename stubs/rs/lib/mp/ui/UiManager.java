// Stand-in for the engine's UI manager of a stage (rs.lib.mp.ui): the scale of the UI on it, the
// screen's density.
package rs.lib.mp.ui;

import ui.UiScale;

public class UiManager {
    public float getScale() {
        return UiScale.factor();
    }
}
