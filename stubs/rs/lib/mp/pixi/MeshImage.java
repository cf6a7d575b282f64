// Stand-in for the renderer's textured mesh image (rs.lib.mp.pixi): keeps its vertex positions; it
// draws nothing.
package rs.lib.mp.pixi;

import java.util.Arrays;

public class MeshImage extends DisplayObject {
    private float[] vertices = new float[8];

    public void setVertex(int index, float x, float y) {
        if (2 * index + 1 >= vertices.length) {
            vertices = Arrays.copyOf(vertices, 2 * index + 2);
        }
        vertices[2 * index] = x;
        vertices[2 * index + 1] = y;
    }

    /**
     * The vertex positions set: x and y of each vertex in turn.
     */
    public float[] getVertices() {
        return vertices.clone();
    }
}
