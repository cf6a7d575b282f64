// Stand-in for the engine's GL actor (rs.lib.mp.gl.actor): a display container placed in the world,
// with a world position (x, y, z) and a facing direction (1 left, 2 right); it draws nothing.
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;

public class Actor extends Container {
    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction = 2;

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float worldY) {
        this.worldY = worldY;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float worldZ) {
        this.worldZ = worldZ;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
