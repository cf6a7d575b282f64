package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.DelayTask;
import animation.transition.IdleTask;
import random.RandomSource;

/**
 * Sitting idle scene: one howl followed by a delay.
 */
public final class SitIdleScene extends DogActor2 {
    public SitIdleScene() {
        super(null, 1, null);
    }

    @Override
    protected void onThinkStart() {
        ScriptSpineActor.add$default(this, new HowlActivity(0), null, 2, null);
        ScriptSpineActor.add$default(this, new DelayTask(RandomSource.INSTANCE.nextLong(1000L)), null, 2, null);
    }

    @Override
    protected void onStop() {
        // Stop current tasks before falling back to the default sitting pose.
        stopActor();
        ScriptSpineActor.add$default(this, new IdleTask("sit/default"), null, 2, null);
    }
}
