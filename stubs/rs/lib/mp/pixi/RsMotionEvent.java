// Stand-in for the renderer's motion (touch) event (rs.lib.mp.pixi): where it happened, what the
// finger did (went down, moved, went up: Android's action numbers), how many pointers, and whether a
// listener has handled or consumed it.
package rs.lib.mp.pixi;

public class RsMotionEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    private final float x;
    private final float y;
    private final int action;
    private final int pointerCount;
    private boolean consumed;
    private boolean handled;

    public RsMotionEvent(float x, float y, int action, int pointerCount) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.pointerCount = pointerCount;
    }

    /**
     * A finger going down, or else moving.
     */
    public RsMotionEvent(float x, float y, boolean actionDown, int pointerCount) {
        this(x, y, actionDown ? ACTION_DOWN : ACTION_MOVE, pointerCount);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isActionDown() {
        return action == ACTION_DOWN;
    }

    public boolean isActionMove() {
        return action == ACTION_MOVE;
    }

    public boolean isActionUp() {
        return action == ACTION_UP;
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
