/*
 * Dog script that places the dog left of the global origin, waits the given delay, then runs it to
 * navigation node 22 with the queue set to no inertia.
 */
package app.dog;

import app.script.ScriptSpineActor;

import animation.transition.ActorMove;
import animation.transition.SetModeCommand;

import spine.actor.SpineActor;

import geom.Vector2;

public final class RunScene extends ScriptDog {
    private final long startDelay;

    public RunScene(long startDelay) {
        super("dog");
        this.startDelay = startDelay;
    }

    @Override
    protected void onThinkStart() {
    }

    @Override
    protected void onStart() {
        stopActor();
        Vector2 origin = new Vector2(0.0f, 0.0f);
        Vector2 point = getNav().getNode(24).getPosition().copy();
        // Depth comes from node 24's second coordinate. The x position is the global origin
        // converted into container coordinates, minus 40, so the dog starts 40 units left of that
        // point.
        getActor().setWorldZ(point.getData()[1]);
        getActor().setScreenX(getActorContainer().globalToLocal(origin, origin).getData()[0] - 40.0f);
        setDirection(2);
        addDelay(this.startDelay);
        add(new SetModeCommand("run"));
        add(new ActorMove(22, ActorMove.MoveMode.MOVE));
        getScriptQueue().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA);
    }
}
