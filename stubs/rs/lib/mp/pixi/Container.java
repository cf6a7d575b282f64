// Stand-in for the renderer's container (rs.lib.mp.pixi): a display container whose subclasses
// release their own things in doDispose(), before its children are disposed.
package rs.lib.mp.pixi;

public class Container extends DisplayObjectContainer {
    @Override
    public void dispose() {
        if (isDisposed()) {
            return;
        }
        doDispose();
        super.dispose();
    }

    protected void doDispose() {
    }
}
