/*
 * Dog script whose start stops the dog and runs one stand sequence. Its think and idle hooks are
 * empty, so the scene itself queues nothing beyond that sequence.
 */
package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.DelayTask;
import animation.transition.MoveTo;

import spine.actor.SpineActor;

public final class StandUpScene extends ScriptDog {
    public StandUpScene() {
        super("dog");
        getScriptQueue().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA);
    }

    private final void startStandSequence() {
        spawn(23);
        getDog().setStand(-1);
        setDirection(2);
        // MoveTo(0) is flagged immediate and exact before it is queued, and the 10000 ms delay
        // after it holds the queue for 10 seconds.
        MoveTo moveTo = new MoveTo(0);
        moveTo.setImmediate(true);
        moveTo.setExact(true);
        add(moveTo);
        add(new DelayTask(10000L));
    }

    @Override
    protected void onThinkStart() {
    }

    @Override
    protected void onIdle() {
    }

    @Override
    protected void onStart() {
        stopActor();
        startStandSequence();
    }
}
