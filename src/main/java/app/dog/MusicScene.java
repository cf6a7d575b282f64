/*
 * Dog script that sits the dog down and howls after random pauses while the music_play flag is
 * set; once the flag is clear, it stands the dog up and ends.
 */
package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.EndAction;

import kotlin.random.RandomKt;
import kotlin.ranges.LongRange;

public final class MusicScene extends ScriptDog {
    public MusicScene() {
        super("dog");
    }

    @Override
    protected void onThinkStart() {
        if (getEventBus().hasFlag("music_play")) {
            // Before each howl the pause is drawn from the closed range 0 to 5000 ms.
            addDelay(RandomKt.nextLong(getRandomSource(), new LongRange(0L, 5000L)));
            add(new HowlActivity(0));
        } else {
            addPlayAnimation("pose_change/sit_to_stand");
            add(new EndAction());
        }
    }

    @Override
    protected void onStart() {
        addPlayAnimation("pose_change/stand_to_sit");
        add(new AllowHeadActivity(false));
    }
}
