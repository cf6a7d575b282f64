package sound;

import static rs.core.MpLoggerKt.log;

/**
 * One sound of a landscape, with the name, pan, volume and repeat count it plays with.
 */
public class SoundTrack {
    private final String path;
    private String name;
    private float pan;
    private float volume = 1f;
    private int repeatCount;
    private boolean playing;
    private boolean loaded;
    private boolean disposed;
    private boolean paused;

    public SoundTrack(String path) {
        this.path = path;
        this.name = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getPan() {
        return pan;
    }

    /**
     * -1 is all left, 1 all right.
     */
    public void setPan(float pan) {
        this.pan = pan;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * -1 repeats without end; 0 plays once.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Loads the sound ahead of its first play, which otherwise loads it.
     */
    public void preload() {
        if (loaded || disposed) {
            return;
        }
        loaded = true;
        log("Sound", "load " + path);
    }

    public void play() {
        if (disposed) {
            return;
        }
        preload();
        playing = true;
        log("Sound", "play " + name + ", pan=" + pan + ", volume=" + volume + ", repeat=" + repeatCount);
    }

    public void stop() {
        playing = false;
    }

    /**
     * Starts the track playing over and over, until it is released.
     */
    public void start() {
        repeatCount = -1;
        play();
    }

    public boolean getPaused() {
        return paused;
    }

    /**
     * Holds the track where it is (it is heard no more) or lets it go on.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Lets the track go: it plays no more.
     */
    public void release() {
        dispose();
    }

    /**
     * Stops the sound and lets it go; it plays no more.
     */
    public void dispose() {
        stop();
        loaded = false;
        disposed = true;
    }
}
