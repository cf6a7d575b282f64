/*
 * On start, places the horse off-screen, deactivates it and queues a move that walks it back in;
 * finishing and updating do nothing.
 */
package app.hero;

import app.script.ScriptSpineActor;

import util.DirectionMath;

import geom.Vector2;

import animation.transition.MoveTo;

import spine.actor.SpineActor;

public final class HeroWalkIn extends HorseBase {
    public HeroWalkIn() {
    }

    @Override
    protected void doFinish() {
    }

    @Override
    protected void update() {
    }

    private final void placeAndWalkIn() {
        this.getHorse().stopAnimation(0, 0f);
        // Place the horse off-screen, on the side opposite to where it faces
        this.getHorse().setWorldPositionXZ(new Vector2(-400f * DirectionMath.sign(this.getHorse().getDirection()), getLevelMap().getBackyard().getWorldZ()));
        this.getHorse().setActive(false);
        // The target x is fixed at -200 whatever the facing. With a sign of 1 the horse starts at
        // -400, and with -1 it starts at 400, so it walks from whichever side it began on. The
        // target z reuses the depth just set, so only x changes.
        MoveTo moveTo = new MoveTo(new Vector2(-200f, this.getHorse().getWorldZ()));
        moveTo.setExact(false);
        moveTo.setAdjustDirection(true);
        this.add(moveTo);
    }

    @Override
    protected void onStart() {
        this.placeAndWalkIn();
    }
}
