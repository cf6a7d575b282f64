// Stand-in for the renderer's sprite movie clip (rs.lib.mp.pixi): a display object whose frames play
// until stopped; it draws nothing.
package rs.lib.mp.pixi;

public class SpriteMc extends DisplayObject {
    private boolean playing = true;

    public void stop() {
        playing = false;
    }
}
