package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.ActorMove;
import animation.transition.SetModeCommand;

import spine.actor.SpineActor;

import geom.Vector2;

/**
 * Dog enters running from just off the left edge after startDelay milliseconds.
 */
public final class RunScene extends DogActor2 {
    private final long startDelay;

    public RunScene(long startDelay) {
        super(null, 1, null);
        this.startDelay = startDelay;
    }

    @Override
    protected void onThinkStart() {
    }

    @Override
    protected void onStop() {
        stopActor();
        Vector2 origin = new Vector2(0.0f, 0.0f);
        Vector2 point = getNav().pointAt(24).copy();
        // Depth is taken from the y coordinate of navigation point 24.
        getSpine().setWorldZ(point.getData()[1]);
        // Places the dog 40 units left of the container's local origin, which is off screen.
        getSpine().setScreenX(getActorContainer().globalToLocal(origin, origin).getData()[0] - 40.0f);
        setDirection(2);
        addDelay(this.startDelay);
        ScriptSpineActor.add$default(this, new SetModeCommand("run"), null, 2, null);
        ScriptSpineActor.add$default(this, new ActorMove(22, ActorMove.MoveMode.MOVE), null, 2, null);
        // Inertia is disabled only after the tasks are queued, so the run stops exactly at node
        // 22.
        getPhysicsState().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA);
    }
}
