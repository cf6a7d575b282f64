// Stand-in for the renderer's stage (rs.lib.mp.pixi): the root of the display tree of one renderer; it
// passes on the motion (touch) events it is given.
package rs.lib.mp.pixi;

import rs.core.event.Signal;

public class Stage extends DisplayObjectContainer {
    public final Signal<RsMotionEvent> onMotion = new Signal<>();
    private final Renderer renderer;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /**
     * The size of the stage: its renderer's.
     */
    public float getWidth() {
        return renderer.getWidth();
    }

    public float getHeight() {
        return renderer.getHeight();
    }
}
