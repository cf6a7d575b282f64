// Stand-in for the spine runtime's animation state (rs.lib.mp.spine): the entries playing on its
// tracks and those queued after them. Time moves on when its spine object updates it. An entry set on
// a track starts at once (its START comes before the caller can listen, as in the spine runtime); a
// queued entry starts when the entry before it has reached the queued delay, with a START its
// listener hears; an entry replaced or cleared gets END. No skeleton data is read: every animation is
// taken to exist and lasts as its state data says (AnimationStateData).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineAnimationState {
    private final SpineObject owner;
    private final List<SpineTrackEntry> tracks = new ArrayList<>();

    SpineAnimationState(SpineObject owner) {
        this.owner = owner;
    }

    /**
     * Whether the object has no animation data yet (it is not loaded).
     */
    public boolean isNull() {
        return !owner.isLoaded();
    }

    public boolean hasAnimation(String name) {
        return true;
    }

    public float getAnimationDuration(String name) {
        return owner.getStateData().getDuration(name);
    }

    public SpineTrackEntry getCurrent(int track) {
        return track < tracks.size() ? tracks.get(track) : null;
    }

    /**
     * Plays the animation on the track now, replacing what plays there and dropping what is queued.
     */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        SpineTrackEntry entry = createEntry(track, name, loop);
        setCurrent(track, entry);
        return entry;
    }

    /**
     * Queues the animation after the track's last entry: with a delay above 0, that many seconds after
     * that entry starts; otherwise when it ends (its current loop, for a looped one), plus the delay.
     * On an empty track it is set at once and its time starts after the delay.
     */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        return queue(track, createEntry(track, name, loop), delay);
    }

    /**
     * Queues an empty animation as addAnimation queues one: from its start the track shows no
     * animation (the mix out over mixDuration, which is its length, is not modelled).
     */
    public SpineTrackEntry addEmptyAnimation(int track, float mixDuration, float delay) {
        return queue(track, new SpineTrackEntry(this, track, null, false, mixDuration), delay);
    }

    private SpineTrackEntry queue(int track, SpineTrackEntry entry, float delay) {
        SpineTrackEntry last = getCurrent(track);
        if (last == null) {
            entry.delay = Math.max(delay, 0f);
            setCurrent(track, entry);
            return entry;
        }
        while (last.next != null) {
            last = last.next;
        }
        if (delay <= 0f) {
            float duration = last.getTrackDuration();
            if (last.isLoop() && duration > 0f) {
                delay += duration * (1 + (int) (last.getTrackTime() / duration));
            } else {
                delay += Math.max(duration, last.getTrackTime());
            }
        }
        entry.delay = delay;
        last.next = entry;
        return entry;
    }

    /**
     * Nothing plays on the track any more (the mix is not modelled).
     */
    public void setEmptyAnimation(int track, float mixDuration) {
        clearTrack(track);
    }

    public void setEmptyAnimations(float mixDuration) {
        clearTracks();
    }

    public void clearTracks() {
        for (int i = 0; i < tracks.size(); i++) {
            clearTrack(i);
        }
    }

    public void clearTrack(int track) {
        setCurrent(track, null);
    }

    boolean isCurrent(SpineTrackEntry entry) {
        return getCurrent(entry.trackIndexOf()) == entry;
    }

    private SpineTrackEntry createEntry(int track, String name, boolean loop) {
        return new SpineTrackEntry(this, track, name, loop, getAnimationDuration(name));
    }

    private void setCurrent(int track, SpineTrackEntry entry) {
        while (tracks.size() <= track) {
            tracks.add(null);
        }
        SpineTrackEntry previous = tracks.get(track);
        tracks.set(track, entry);
        if (previous != null) {
            previous.next = null;
            previous.fire(SpineTrackEntry.END, "");
        }
        if (entry != null && tracks.get(track) == entry) {
            entry.fire(SpineTrackEntry.START, "");
        }
    }

    /**
     * Moves every track on by delta seconds, starting queued entries whose time has come.
     */
    void update(float delta) {
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry entry = tracks.get(i);
            if (entry == null) {
                continue;
            }
            entry.advance(delta, owner.getStateData());
            SpineTrackEntry next = tracks.get(i) == entry ? entry.next : null;
            if (next != null && entry.getTrackTime() >= next.delay) {
                entry.next = null;
                next.delay = 0f;
                setCurrent(i, next);
            }
        }
    }
}
