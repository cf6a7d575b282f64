// Stand-in for the renderer's motion (touch) event (rs.lib.mp.pixi): where it happened, whether the
// finger went down, how many pointers, and whether a listener has handled or consumed it.
package rs.lib.mp.pixi;

public class RsMotionEvent {
    private final float x;
    private final float y;
    private final boolean actionDown;
    private final int pointerCount;
    private boolean consumed;
    private boolean handled;

    public RsMotionEvent(float x, float y, boolean actionDown, int pointerCount) {
        this.x = x;
        this.y = y;
        this.actionDown = actionDown;
        this.pointerCount = pointerCount;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isActionDown() {
        return actionDown;
    }

    public int getPointerCount() {
        return pointerCount;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }
}
