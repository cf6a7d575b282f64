package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.EndAction;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

/**
 * Music behaviour: while the "music_play" flag is set the dog howls, otherwise it stands up and
 * ends.
 */
public final class MusicScene extends DogActor2 {
    public MusicScene() {
        super(null, 1, null);
    }

    @Override
    protected void onThinkStart() {
        if (getEventBus().hasFlag("music_play")) {
            // Random pause of between 0 and 5000 ms before the howl begins.
            addDelay(RandomKt.nextLong(getRandom(), new LongRange(0L, 5000L)));
            ScriptSpineActor.add$default(this, new HowlActivity(0), null, 2, null);
        } else {
            ScriptSpineActor.addPlayAnimation$default(this, "pose_change/sit_to_stand", false, false, 6, null);
            ScriptSpineActor.add$default(this, new EndAction(), null, 2, null);
        }
    }

    @Override
    protected void onStop() {
        // The stand-to-sit animation is queued ahead of re-enabling the head, so the head stays
        // fixed while the pose changes.
        ScriptSpineActor.addPlayAnimation$default(this, "pose_change/stand_to_sit", false, false, 6, null);
        ScriptSpineActor.add$default(this, new AllowHeadActivity(false), null, 2, null);
    }
}
