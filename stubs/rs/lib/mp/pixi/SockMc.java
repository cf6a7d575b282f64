// Stand-in for the renderer's wind-sock clip player (rs.lib.mp.pixi): plays a sprite clip's frames at
// a frame rate, looped or not, while playing; it keeps those settings and draws nothing.
package rs.lib.mp.pixi;

public class SockMc {
    private final SpriteMc sprite;
    private int fps;
    private boolean loop;
    private boolean playing;
    private boolean disposed;

    public SockMc(SpriteMc sprite) {
        this.sprite = sprite;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void dispose() {
        playing = false;
        disposed = true;
    }
}
