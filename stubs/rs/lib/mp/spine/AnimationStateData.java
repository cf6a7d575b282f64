// Stand-in for the spine runtime's animation state data (rs.lib.mp.spine): the named events the code
// adds to animations (at frames, 30 a second) and so each animation's duration. No skeleton data is
// read, so an animation lasts DEFAULT_DURATION, or longer when an event added to it comes later.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimationStateData {
    public static final float FPS = 30f;
    public static final float DEFAULT_DURATION = 1f;

    /**
     * A named event at a frame of an animation.
     */
    public static final class AnimationEvent {
        public final int frame;
        public final String name;

        AnimationEvent(int frame, String name) {
            this.frame = frame;
            this.name = name;
        }

        float getTime() {
            return frame / FPS;
        }
    }

    private final Map<String, List<AnimationEvent>> events = new HashMap<>();

    public void addEvent(String animationName, int frame, String eventName) {
        events.computeIfAbsent(animationName, k -> new ArrayList<>()).add(new AnimationEvent(frame, eventName));
    }

    List<AnimationEvent> getEvents(String animationName) {
        List<AnimationEvent> list = events.get(animationName);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * DEFAULT_DURATION, or up to one frame past the animation's last event when that is later.
     */
    float getDuration(String animationName) {
        float duration = DEFAULT_DURATION;
        for (AnimationEvent event : getEvents(animationName)) {
            duration = Math.max(duration, (event.frame + 1) / FPS);
        }
        return duration;
    }

    void copyFrom(AnimationStateData other) {
        events.clear();
        for (Map.Entry<String, List<AnimationEvent>> entry : other.events.entrySet()) {
            events.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }
}
