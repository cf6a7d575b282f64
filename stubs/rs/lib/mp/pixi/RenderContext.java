// Stand-in for the renderer's render context (rs.lib.mp.pixi): the current one lends a scratch colour
// transform (multipliers r, g, b, a and offsets r, g, b, a).
package rs.lib.mp.pixi;

public class RenderContext {
    private static final RenderContext current = new RenderContext();
    private final float[] tempColorTransform = new float[8];

    public static RenderContext current() {
        return current;
    }

    public float[] tempColorTransform() {
        return tempColorTransform;
    }
}
