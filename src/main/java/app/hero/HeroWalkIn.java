package app.hero;

import app.script.ScriptSpineActor;

import util.DirectionMath;

import geom.Vector2;

import animation.transition.MoveTo;

import spine.actor.SpineActor;

public final class HeroWalkIn extends HorseBase {
    public HeroWalkIn() {
        this.setPersistent(true);
    }

    @Override
    protected void doFinish() {
    }

    @Override
    protected void doUpdate() {
    }

    /**
     * Clears the track, moves the horse off-screen and deactivates it, then queues a smooth move
     * to x = -200.
     */
    private final void walkInHero() {
        SpineActor.clearAnimation(this.getHorse(), 0, 1, null);
        this.setState(2);
        // Place the horse off-screen, on the side opposite to where it faces
        this.getHorse().setWorldPositionXZ(new Vector2(-400f * DirectionMath.sign(this.getHorse().getDirection()), getLandscape().getGround().getCenter().getZ()));
        this.getHorse().setActive(false);
        MoveTo moveTo = new MoveTo(new Vector2(-200f, this.getAnchor().getWorldZ()));
        moveTo.setSmooth(true);
        moveTo.setTurnToTarget(true);
        ScriptSpineActor.add(this, moveTo, null, 2, null);
    }

    @Override
    protected void doStart() {
        // Actors must be prepared before the walk-in uses getHorse and getAnchor.
        this.prepareActors();
        this.walkInHero();
    }
}
