// Stand-in for the renderer's stage (rs.lib.mp.pixi): the root of the display tree of one renderer; it
// passes on the motion (touch) events it is given, and holds the style of the UI on it and its UI
// manager.
package rs.lib.mp.pixi;

import rs.core.event.Signal;
import rs.lib.mp.ui.UiManager;
import view.StyleSheet;

public class Stage extends DisplayObjectContainer {
    public final Signal<RsMotionEvent> onMotion = new Signal<>();
    private final Renderer renderer;
    private StyleSheet style;
    private final UiManager uiManager = new UiManager();

    public Stage(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public StyleSheet getStyle() {
        return style;
    }

    public void setStyle(StyleSheet style) {
        this.style = style;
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
