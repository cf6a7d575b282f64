// Stand-in for the spine load task (rs.lib.mp.spine): reads nothing; started, it succeeds at once with
// a loaded spine object for the skeleton files it names.
package rs.lib.mp.spine;

import rs.core.task.Task;
import rs.lib.mp.pixi.Renderer;

public class SpineLoadTask extends Task {
    private final Renderer renderer;
    private final Object spineManager;
    private final String url;
    private final String atlasName;
    private final String[] skeletonFiles;
    private String texturePath;
    private SpineObject obj;

    public SpineLoadTask(Renderer renderer, Object spineManager, String url, String atlasName, String[] skeletonFiles) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        this.url = url;
        this.atlasName = atlasName;
        this.skeletonFiles = skeletonFiles;
    }

    /**
     * Where the atlas textures are taken from, instead of the atlas name.
     */
    public void setTexturePath(String texturePath) {
        this.texturePath = texturePath;
    }

    @Override
    protected void doStart() {
        SpineObject loaded = new SpineObject(renderer, spineManager);
        loaded.setLoaded(url + "/" + String.join(",", skeletonFiles), skeletonFiles.length > 0 ? skeletonFiles[0] : null);
        obj = loaded;
        done();
    }

    public SpineObject getObj() {
        return obj;
    }
}
