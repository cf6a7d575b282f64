// Stand-in for a spine track entry (rs.lib.mp.spine): one animation played on a track, by name, looped
// or not, with its track time, duration, time scale and listener. Time moves on when its animation
// state is updated. Its listener is told the event types of the spine runtime: START (0), END (2,
// when it is replaced or cleared), COMPLETE (3, each time a loop's time has run; once for an entry
// that doesn't loop) and EVENT (5, a named event the code added to the animation's state data).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    public static final int START = 0;
    public static final int END = 2;
    public static final int COMPLETE = 3;
    public static final int EVENT = 5;

    private final SpineAnimationState state;
    private final int trackIndex;
    private final String animationName;
    private boolean loop;
    private float trackTime;
    private float trackDuration;
    private float timeScale = 1f;
    private float mixDuration;
    private float alpha = 1f;
    private float animationStart;
    private boolean stopped;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private final List<Runnable> onComplete = new ArrayList<>();
    /**
     * When queued: the previous entry's track time at which this one starts; when current: the time
     * left before its own time starts.
     */
    float delay;
    /** The entry queued after this one. */
    SpineTrackEntry next;

    SpineTrackEntry(SpineAnimationState state, int trackIndex, String animationName, boolean loop, float duration) {
        this.state = state;
        this.trackIndex = trackIndex;
        this.animationName = animationName;
        this.loop = loop;
        this.trackDuration = duration;
    }

    int trackIndexOf() {
        return trackIndex;
    }

    public String getAnimationName() {
        return animationName;
    }

    public String requireAnimationName() {
        if (animationName == null) {
            throw new IllegalStateException("No animation on track " + trackIndex);
        }
        return animationName;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public float getTrackTime() {
        return trackTime;
    }

    public void setTrackTime(float trackTime) {
        this.trackTime = trackTime;
    }

    public float getTrackDuration() {
        return trackDuration;
    }

    public void setTrackDuration(float trackDuration) {
        this.trackDuration = trackDuration;
    }

    /**
     * The time left to the end of the animation, or of the current loop.
     */
    public float getTrackRemainingTime() {
        return Math.max(0f, trackDuration - getAnimationTime());
    }

    /**
     * How far the track has played, as a part of the animation's duration (past 1 once looped).
     */
    public float progress() {
        return trackTime / trackDuration;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public float getMixDuration() {
        return mixDuration;
    }

    public void setMixDuration(float mixDuration) {
        this.mixDuration = mixDuration;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAnimationStart() {
        return animationStart;
    }

    public void setAnimationStart(float animationStart) {
        this.animationStart = animationStart;
    }

    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() {
        return listener;
    }

    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) {
        this.listener = listener;
    }

    public void removeListener() {
        listener = null;
    }

    /**
     * Runs the block once, at the entry's next COMPLETE.
     */
    public void runOnComplete(Runnable block) {
        onComplete.add(block);
    }

    /**
     * Puts the entry at a frame (30 a second).
     */
    public void setFrame(int frame) {
        trackTime = frame / AnimationStateData.FPS;
    }

    public int getFrameCount() {
        return (int) (trackDuration * AnimationStateData.FPS);
    }

    public int getCurrentFrame() {
        return (int) (getAnimationTime() * AnimationStateData.FPS);
    }

    /**
     * The entry keeps its time from now on, so it holds its pose.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isComplete() {
        return trackTime >= trackDuration;
    }

    /**
     * Whether this is an entry for a missing animation; no skeleton data is read, so none is.
     */
    public boolean isNull() {
        return false;
    }

    /**
     * The time into the animation: into the current loop, or up to the end.
     */
    private float getAnimationTime() {
        if (trackDuration <= 0f) {
            return 0f;
        }
        return loop ? trackTime % trackDuration : Math.min(trackTime, trackDuration);
    }

    /**
     * Moves the entry's time on by delta seconds (times its time scale) and tells its listener of
     * the named events and completions passed on the way.
     */
    void advance(float delta, AnimationStateData data) {
        if (stopped) {
            return;
        }
        if (delay > 0f) {
            delay -= delta;
            if (delay > 0f) {
                return;
            }
            delta = -delay;
            delay = 0f;
        }
        float from = trackTime;
        float to = from + delta * timeScale;
        trackTime = to;
        if (to <= from) {
            return;
        }
        for (AnimationStateData.AnimationEvent event : data.getEvents(animationName)) {
            float time = event.getTime();
            if (time > trackDuration) {
                continue;
            }
            if (loop && trackDuration > 0f) {
                for (float t = (float) Math.floor(from / trackDuration) * trackDuration + time; t < to && state.isCurrent(this); t += trackDuration) {
                    if (t >= from) {
                        fire(EVENT, event.name);
                    }
                }
            } else if (time >= from && time < to && state.isCurrent(this)) {
                fire(EVENT, event.name);
            }
        }
        int completions;
        if (trackDuration <= 0f) {
            completions = from == 0f ? 1 : 0;
        } else if (loop) {
            completions = (int) Math.floor(to / trackDuration) - (int) Math.floor(from / trackDuration);
        } else {
            completions = from < trackDuration && to >= trackDuration ? 1 : 0;
        }
        for (int i = 0; i < completions && state.isCurrent(this); i++) {
            fire(COMPLETE, "");
            List<Runnable> blocks = new ArrayList<>(onComplete);
            onComplete.clear();
            for (Runnable block : blocks) {
                block.run();
            }
        }
    }

    void fire(int type, String eventName) {
        if (listener != null) {
            listener.invoke(state, type, this, eventName);
        }
    }
}
