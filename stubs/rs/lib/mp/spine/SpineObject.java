// Stand-in for a spine object (rs.lib.mp.spine): a display object showing a spine skeleton, with its
// animation state, skeleton (skin, attachments, bones), state data (named events), slot colours and
// skeletons attached to slots; it draws nothing and reads no files. Time moves on by itself: while
// playing (from creation until setPlaying(false) or dispose()) it follows its renderer's ticker,
// updating its state by each frame's time, so scripts that wait on animations go on with no extra
// calls; update(dt) moves it on directly.
package rs.lib.mp.spine;

import geom.Vector2;
import java.util.HashMap;
import java.util.Map;
import rs.core.event.EventListener;
import rs.core.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Renderer;
import rs.lib.mp.pixi.Texture;

public class SpineObject extends DisplayObject {
    private final Renderer renderer;
    private final Object spineManager;
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final Skeleton skeleton = new Skeleton();
    /** The state data of the skeleton shown, and of the other skeleton files shown before. */
    private AnimationStateData stateData = new AnimationStateData();
    private final Map<String, AnimationStateData> stateDatas = new HashMap<>();
    private final Signal<SpineObject> onPreUpdate = new Signal<>();
    private final Signal<SpineObject> onPostUpdate = new Signal<>();
    private final Map<String, Integer> attachmentColors = new HashMap<>();
    private final Map<String, float[]> slotColorTransforms = new HashMap<>();
    private final Map<String, SpineObject> slotSkeletons = new HashMap<>();
    private final EventListener<Long> frameListener = this::onFrame;
    private boolean playing = true;
    private boolean useCulling = true;
    private float defaultMix;
    /** What was loaded (the skeleton files), null while not loaded. */
    private String dataKey;
    /** The skeleton file shown: the first one loaded, until setSkeleton. */
    private String skeletonFile;

    public SpineObject(Renderer renderer, Object spineManager) {
        this.renderer = renderer;
        this.spineManager = spineManager;
        renderer.getTicker().changeEvent.add(frameListener);
    }

    private void onFrame(Long ms) {
        if (playing && !isDisposed()) {
            update(ms / 1000f);
        }
    }

    /**
     * Moves the animations on by dt seconds, between onPreUpdate and onPostUpdate.
     */
    public void update(float dt) {
        onPreUpdate.dispatch(this);
        state.update(dt);
        onPostUpdate.dispatch(this);
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isLoaded() {
        return dataKey != null;
    }

    void setLoaded(String dataKey, String skeletonFile) {
        this.dataKey = dataKey;
        this.skeletonFile = skeletonFile;
    }

    /**
     * Takes over what another object loaded: the loaded state, the skeleton shown and the state data.
     */
    public void copyFrom(SpineObject other) {
        dataKey = other.dataKey;
        skeletonFile = other.skeletonFile;
        stateDatas.clear();
        for (Map.Entry<String, AnimationStateData> entry : other.stateDatas.entrySet()) {
            AnimationStateData data = new AnimationStateData();
            data.copyFrom(entry.getValue());
            stateDatas.put(entry.getKey(), data);
        }
        stateData = new AnimationStateData();
        stateData.copyFrom(other.stateData);
    }

    /**
     * Shows another of the loaded skeleton files; the state data of each file is its own.
     */
    public void setSkeleton(String skeletonFile) {
        stateDatas.put(this.skeletonFile, stateData);
        this.skeletonFile = skeletonFile;
        stateData = stateDatas.computeIfAbsent(skeletonFile, k -> new AnimationStateData());
    }

    public SpineAnimationState getState() {
        return state;
    }

    public Skeleton getSkeleton() {
        return skeleton;
    }

    public AnimationStateData getStateData() {
        return stateData;
    }

    public Signal<SpineObject> getOnPreUpdate() {
        return onPreUpdate;
    }

    public Signal<SpineObject> getOnPostUpdate() {
        return onPostUpdate;
    }

    /**
     * Plays the animation once on track 0.
     */
    public SpineTrackEntry setAnimation(String name) {
        return state.setAnimation(0, name, false);
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return state.setAnimation(track, name, loop);
    }

    /**
     * With add, queues the animation after the track's last one; otherwise plays it now.
     */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean add) {
        return add ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public void setDefaultMix(float defaultMix) {
        this.defaultMix = defaultMix;
    }

    public void setUseCulling(boolean useCulling) {
        this.useCulling = useCulling;
    }

    public void setAttachment(String slotName, String attachmentName) {
        skeleton.setAttachment(slotName, attachmentName);
    }

    public void setAttachmentColor(String slotName, int color) {
        attachmentColors.put(slotName, color);
    }

    public void setSlotColorTransform(String slotName, float[] colorTransform) {
        slotColorTransforms.put(slotName, colorTransform);
    }

    public void setSlotColorTransform(String slotName, float[] colorTransform, boolean multiply) {
        slotColorTransforms.put(slotName, colorTransform);
    }

    /**
     * Shows another spine object in the slot, following the bone; the placement arguments are kept
     * with nothing drawn.
     */
    public void attachSkeletonToSlot(String slotName, String boneName, float mass, float scale, float angleBias,
                                     float sx, float sy, float x, float y, float mixDuration, boolean discardSlot,
                                     SpineObject obj) {
        slotSkeletons.put(slotName, obj);
    }

    public void removeSkeletonFromSlot(String slotName) {
        slotSkeletons.remove(slotName);
    }

    /**
     * Where the bone is in the skeleton's own space.
     */
    public Vector2 getBonePosition(String boneName) {
        Bone bone = skeleton.findBone(boneName);
        return new Vector2(bone.getWorldX(), bone.getWorldY());
    }

    /**
     * Where the bone is at the given time of the animation on track 0; with no bone keys read, where
     * it is now.
     */
    public Vector2 getBonePosition(String boneName, float time) {
        return getBonePosition(boneName);
    }

    public void setBonePosition(String boneName, Vector2 position) {
        skeleton.findBone(boneName).setWorldPosition(position.getX(), position.getY());
    }

    /**
     * The texture of the loaded skeleton; null while not loaded.
     */
    public Texture getTexture() {
        return isLoaded() ? new Texture(dataKey) : null;
    }

    /**
     * The skeleton's bounds; with no skeleton data read, an empty rectangle at the origin.
     */
    public Rectangle getBounds(int mode) {
        return new Rectangle(0f, 0f, 0f, 0f);
    }

    /**
     * A hash of what was loaded, 0 while not loaded.
     */
    public int getSkelHash() {
        return dataKey == null ? 0 : dataKey.hashCode();
    }

    /**
     * The identity of the loaded skeleton instance, 0 while not loaded.
     */
    public long getHandle() {
        return isLoaded() ? System.identityHashCode(this) : 0L;
    }

    @Override
    public void dispose() {
        renderer.getTicker().changeEvent.remove(frameListener);
        super.dispose();
    }
}
