// Stand-in for the renderer's vector shape (rs.lib.mp.pixi): keeps its colour and texture; it draws
// nothing.
package rs.lib.mp.pixi;

public class Shape extends DisplayObject {
    private int color;
    private Texture texture;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
