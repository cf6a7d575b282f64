/*
 * Dog script that stops the dog in the sit/default idle; on each think pass it queues a howl, then
 * a random delay bounded by 1000 ms.
 */
package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.DelayTask;
import animation.transition.IdleTask;
import random.RandomSource;

public final class SitIdleScene extends ScriptDog {
    public SitIdleScene() {
        super("dog");
    }

    @Override
    protected void onThinkStart() {
        add(new HowlActivity(0));
        add(new DelayTask(RandomSource.INSTANCE.nextLong(1000L)));
    }

    @Override
    protected void onStart() {
        stopActor();
        add(new IdleTask("sit/default"));
    }
}
