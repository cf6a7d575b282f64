// Stand-in for the renderer's convex polygon shape (rs.lib.mp.pixi): keeps its points and texture
// coordinates (geom.Vector2, the project's plane vector); it draws nothing.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Convex extends Shape {
    private Vector2[] points = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];

    public Vector2[] getPoints() {
        return points;
    }

    public void setPoints(Vector2[] points) {
        this.points = points;
    }

    public void setUvs(Vector2[] uvs) {
        this.uvs = uvs;
    }
}
