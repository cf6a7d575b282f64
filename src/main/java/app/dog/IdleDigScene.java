/*
 * Dog script that, once spawned and shown, keeps queuing the idle/digs animation followed by a
 * random pause.
 */
package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.DelayTask;
import animation.transition.IdleTask;
import random.RandomSource;

public final class IdleDigScene extends ScriptDog {
    public IdleDigScene() {
        super("dog");
    }

    @Override
    protected void onThinkStart() {
        // Each think pass queues the dig idle and then a random delay bounded by 1000 ms, so
        // successive digs are spaced unevenly.
        add(new IdleTask("idle/digs", true));
        add(new DelayTask(RandomSource.INSTANCE.nextLong(1000L)));
    }

    @Override
    protected void onStart() {
        // On start the actor spawns and its spine is made visible.
        spawn(1);
        getActor().setVisible(true);
    }
}
