// Stand-in for the renderer's polyline shape (rs.lib.mp.pixi), drawn into a layer: keeps its
// thickness, segment count and points (geom.Vector2, the project's plane vector), and measures its
// length; it draws nothing.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Path extends Shape {
    private final Renderer renderer;
    private final DisplayObjectContainer layer;
    private final boolean textured;
    private float thickness = 1f;
    private int segmentCount = 1;
    private Vector2[] points = new Vector2[0];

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

    /**
     * The points the line goes through, in order; the array is the path's own.
     */
    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] points) {
        this.points = points;
    }

    /**
     * The length of the line from its first point to its last.
     */
    public float getLength() {
        float length = 0f;
        for (int i = 1; i < points.length; i++) {
            length += points[i].distance(points[i - 1]);
        }
        return length;
    }
}
