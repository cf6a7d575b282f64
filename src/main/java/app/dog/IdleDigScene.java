package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.DelayTask;
import animation.transition.IdleTask;
import random.RandomSource;

/**
 * Idle scene that plays a looping dig animation and then a short delay.
 */
public final class IdleDigScene extends DogActor2 {
    public IdleDigScene() {
        super(null, 1, null);
    }

    @Override
    protected void onThinkStart() {
        ScriptSpineActor.add$default(this, new IdleTask("idle/digs", true), null, 2, null);
        ScriptSpineActor.add$default(this, new DelayTask(RandomSource.INSTANCE.nextLong(1000L)), null, 2, null);
    }

    @Override
    protected void onStop() {
        // On stop the actor spawns again and its spine is made visible.
        ScriptSpineActor.spawn$default(this, 1, 0.0f, 0.0f, 6, null);
        getSpine().setVisible(true);
    }
}
