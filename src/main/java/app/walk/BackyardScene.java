/*
 * Sets up the backyard walk level with two targets in its own level, each holding one segment, and
 * supplies the transition to the bench as its forward move.
 */
package app.walk;

import app.script.Target;

import level.LevelInfo;

public final class BackyardScene extends WalkLevel {
    private final LevelInfo.Transition backyardToBench = new LevelInfo.Transition("walk/transition/backyard_to_bench", true);

    public BackyardScene(float yzRatio) {
        super(LevelId.BACKYARD, yzRatio);
        // The two targets differ in their constructor value, 11 against 15, and in the segment's
        // second value, 2 against 1, while both segments share a first value of 4.
        Target firstTarget = new Target(11);
        firstTarget.setLevelId(this.getLevelId());
        firstTarget.setSegments(new Target.Segment[]{new Target.Segment(4, 2)});
        Target secondTarget = new Target(15);
        secondTarget.setLevelId(this.getLevelId());
        secondTarget.setSegments(new Target.Segment[]{new Target.Segment(4, 1)});
        this.setTargets(new Target[]{firstTarget, secondTarget});
    }

    @Override
    public LevelInfo.Transition getForwardTransition() {
        return this.backyardToBench;
    }
}
