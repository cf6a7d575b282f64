// Stand-in for the renderer's texture-atlas load task (rs.lib.mp.pixi): reads nothing and succeeds at
// once when started, with an atlas that hands out textures by name.
package rs.lib.mp.pixi;

import rs.core.task.Task;

public class TextureAtlasLoadTask extends Task {
    private final Renderer renderer;
    private final String path;
    private final int scale;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(Renderer renderer, String path, int scale) {
        this.renderer = renderer;
        this.path = path;
        this.scale = scale;
    }

    @Override
    protected void doStart() {
        atlas = new TextureAtlas();
        done();
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }
}
