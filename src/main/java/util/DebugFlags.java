package util;

/**
 * Switches for debugging, all off in a release.
 */
public final class DebugFlags {
    public static boolean debug = false;

    /**
     * How much faster than real time the animations run.
     */
    public static float timeSpeed = 1f;

    private DebugFlags() {
    }
}
