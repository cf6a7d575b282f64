package app.script;

import rs.lib.mp.spine.SpineObject;
import rs.lib.mp.spine.SpineTrackEntry;
import spine.actor.AnimParams;
import spine.actor.AnimationData;
import spine.actor.SpineActor;
import util.DebugFlags;

/**
 * Plays animations on the tracks of the script's actor, by the parameters of each: looped or
 * not, queued after the track's current one, with its mix (NaN: the script's blend from what
 * plays), time scale and speed.
 */
public class TrackController {
    private final ScriptSpineActor script;

    public TrackController(ScriptSpineActor script) {
        this.script = script;
    }

    public SpineTrackEntry setAnimation(int track, AnimParams params) {
        SpineActor spineActor = script.getActor();
        SpineObject spine = spineActor.getSpine();
        // Read before the arrays are overwritten below: the old name picks the blend and the old
        // entry goes to onAnimationPlay.
        SpineTrackEntry previous = spineActor.getTracks()[track];
        String previousName = spineActor.getAnimNames()[track];
        String name = params.getName();
        SpineTrackEntry entry;
        if (params.getQueue()) {
            // A NaN delay falls back to 0; only queued plays use a delay.
            float delay = Float.isNaN(params.getDelay()) ? 0f : params.getDelay();
            entry = spine.getState().addAnimation(track, name, params.isLoop(), delay);
        } else {
            entry = spine.getState().setAnimation(track, name, params.isLoop());
        }
        float mix = params.getMixDuration();
        entry.setMixDuration(Float.isNaN(mix) ? script.getBlendDuration(previousName, name) : mix);
        // Example: time scale 1, debug scale 2 and speed 0.5 give 1.0; a NaN speed would leave 2.
        float timeScale = params.getTimeScale() * DebugFlags.timeScale;
        if (!Float.isNaN(params.getSpeed())) {
            timeScale *= params.getSpeed();
        }
        entry.setTimeScale(timeScale);
        spineActor.getTracks()[track] = entry;
        spineActor.getAnimNames()[track] = name;
        spineActor.onAnimationPlay(track, new AnimationData(name, params.isLoop()), previous);
        spineActor.onAnimationStarted(track, params, entry);
        return entry;
    }

    public SpineTrackEntry play(int track, AnimParams params) {
        return setAnimation(track, params);
    }

    /**
     * Sets the mix duration of the entry playing on the track, if one plays.
     */
    public void setTrackMix(int track, float mix) {
        // With nothing playing, the mix is dropped, not kept for the next entry.
        SpineTrackEntry entry = script.getSpineObject().getState().getCurrent(track);
        if (entry != null) {
            entry.setMixDuration(mix);
        }
    }

    /**
     * Whether an entry plays on the track.
     */
    public boolean hasTrack(int track) {
        return script.getSpineObject().getState().getCurrent(track) != null;
    }

    /**
     * Plays the animation name on the track, looped or not, blended by the script.
     */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        return addAnimation(track, name, loop, false);
    }

    /**
     * The same, under the name the stork's scripts give it.
     */
    public SpineTrackEntry assign(int track, String name, boolean loop) {
        return setAnimation(track, name, loop);
    }

    /**
     * The same, queued after what the track plays when queued is true.
     */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, boolean queued) {
        return setAnimation(track, new AnimParams(name, loop, queued, false, Float.NaN, Float.NaN, 1f, Float.NaN,
                Float.NaN, 1f, false, false, false, false, false));
    }

    /**
     * Fades the track out over mix seconds.
     */
    public void clearTrack(int track, float mix) {
        script.getSpineObject().getState().setEmptyAnimation(track, mix);
        forget(track);
    }

    /**
     * Stops the track at once, with no fade.
     */
    public void clearTrack(int track) {
        script.getSpineObject().getState().clearTrack(track);
        forget(track);
    }

    /**
     * Clears every track.
     */
    public void reset() {
        script.getSpineObject().getState().clearTracks();
        SpineActor spineActor = script.getActor();
        for (int i = 0; i < spineActor.getTracks().length; i++) {
            forget(i);
        }
    }

    private void forget(int track) {
        SpineActor spineActor = script.getActor();
        // Track numbers past the actor's arrays are still cleared in the state but have nothing
        // recorded to forget.
        if (track < spineActor.getTracks().length) {
            spineActor.getTracks()[track] = null;
            // Empty rather than null, so the next play on this track passes a non-null previous
            // name to the blend.
            spineActor.getAnimNames()[track] = "";
        }
    }
}
