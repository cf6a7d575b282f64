// Stand-in for the renderer's plain-colour rectangle (rs.lib.mp.pixi): keeps its size and colour;
// it draws nothing.
package rs.lib.mp.pixi;

public class Quad extends DisplayObjectContainer {
    private float width;
    private float height;
    private int color;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
