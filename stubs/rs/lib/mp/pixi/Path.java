// Stand-in for the renderer's polyline shape (rs.lib.mp.pixi), drawn into a layer: keeps its
// thickness and segment count; it draws nothing.
// Its points (setPoints, getPoints: arrays of math.Vector) and getLength() are still to come:
// math.Vector is not in the build yet.
package rs.lib.mp.pixi;

public class Path extends Shape {
    private final Renderer renderer;
    private final DisplayObjectContainer layer;
    private final boolean textured;
    private float thickness = 1f;
    private int segmentCount = 1;

    public Path(Renderer renderer, DisplayObjectContainer layer) {
        this(renderer, layer, false);
    }

    public Path(Renderer renderer, DisplayObjectContainer layer, boolean textured) {
        this.renderer = renderer;
        this.layer = layer;
        this.textured = textured;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }
}
