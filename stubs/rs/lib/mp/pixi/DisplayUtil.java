// Stand-in for the renderer's display helpers (rs.lib.mp.pixi).
package rs.lib.mp.pixi;

public final class DisplayUtil {
    private DisplayUtil() {
    }

    /**
     * The object at a slash-separated path of child names below root, or null where a name is missing.
     */
    public static DisplayObject findByPath(DisplayObjectContainer root, String path) {
        DisplayObject current = root;
        for (String name : path.split("/")) {
            if (!(current instanceof DisplayObjectContainer)) {
                return null;
            }
            current = ((DisplayObjectContainer) current).getChildByNameOrNull(name);
        }
        return current;
    }

    /**
     * The size of what the object shows, written into out: nothing is drawn here, so it is 0 by 0.
     */
    public static void measureSize(DisplayObject dob, geom.Vector2 out) {
        out.setX(0f);
        out.setY(0f);
    }
}
