package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.DelayTask;
import animation.transition.MoveTo;

import spine.actor.SpineActor;

/**
 * Interactive scene that moves the dog to node 23 and then holds there.
 */
public final class StandUpScene extends DogActor2 {
    public StandUpScene() {
        super(null, 1, null);
        setInteractive(true);
        // Switching off inertia stops momentum from carrying the dog past its placed position.
        getPhysicsState().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA);
    }

    private final void startStandSequence() {
        // Jump straight to node 23 so the move that follows starts from a known point.
        ScriptSpineActor.setPositionToNode$default(this, 23, 0.0f, 0.0f, 6, null);
        SpineActor.setTrackAnimation$default(getDog(), 0, 1, null);
        setDirection(2);
        MoveTo moveTo = new MoveTo(0);
        // Immediate, exact move snaps to the target rather than animating toward it.
        moveTo.setImmediate(true);
        moveTo.setExact(true);
        ScriptSpineActor.add$default(this, moveTo, null, 2, null);
        // Keep the pose for 10 seconds before the queue continues.
        ScriptSpineActor.add$default(this, new DelayTask(10000L), null, 2, null);
    }

    @Override
    protected void onThinkStart() {
    }

    @Override
    protected void onIdle() {
    }

    @Override
    protected void onStop() {
        // The running actor is stopped first so the stand sequence does not overlap earlier tasks.
        stopActor();
        startStandSequence();
    }
}
