// Stand-in for the renderer's texture atlas (rs.lib.mp.pixi): hands out its textures by name, one
// texture object a name; nothing is read.
package rs.lib.mp.pixi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextureAtlas {
    private final Map<String, Texture> textures = new HashMap<>();

    public Texture getTexture(String name) {
        return textures.computeIfAbsent(name, Texture::new);
    }

    /**
     * The frames of the clip named name; nothing is read, so its one frame is the texture of that
     * name.
     */
    public List<Texture> getFrames(String name) {
        return Collections.singletonList(getTexture(name));
    }
}
