// Stand-in for the engine's UI container (rs.lib.mp.ui): a display container whose children its
// layout places; invalidate() lays them out again.
package rs.lib.mp.ui;

import layout.Layout;

public class Container extends rs.lib.mp.pixi.Container {
    private final Layout layout;

    public Container(Layout layout) {
        this.layout = layout;
    }

    public void invalidate() {
        layout.apply(this);
    }
}
