package util;

/**
 * Switches for debugging, all off in a release.
 */
public final class DebugFlags {
    public static boolean debug = false;

    private DebugFlags() {
    }
}
