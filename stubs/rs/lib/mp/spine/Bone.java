// Stand-in for a spine skeleton bone (rs.lib.mp.spine): keeps its scale and world position.
package rs.lib.mp.spine;

public class Bone {
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float worldX;
    private float worldY;

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * The horizontal scale.
     */
    public float getScale() {
        return scaleX;
    }

    public float getWorldX() {
        return worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldPosition(float worldX, float worldY) {
        this.worldX = worldX;
        this.worldY = worldY;
    }
}
