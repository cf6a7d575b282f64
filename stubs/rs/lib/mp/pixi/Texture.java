// Stand-in for the renderer's texture (rs.lib.mp.pixi): a named texture; nothing is read, so every
// texture is valid.
package rs.lib.mp.pixi;

public class Texture {
    private final String name;

    public Texture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return true;
    }
}
