/*
 * Sets up the road walk level with two targets and gives the road-to-tree transition as its back
 * move; the forward transition is left to WalkLevel.
 */
package app.walk;

import app.script.Target;

import level.LevelInfo;

public final class RoadScene extends WalkLevel {
    private final LevelInfo.Transition roadToTree = new LevelInfo.Transition("walk/transition/road_to_tree", false);

    public RoadScene(float yzRatio) {
        super(LevelId.ROAD, yzRatio);
        // Both targets are built with 0 and a segment first value of 3; only the segment's second
        // value, 1 or 2, tells them apart.
        Target firstTarget = new Target(0);
        firstTarget.setLevelId(this.getLevelId());
        firstTarget.setSegments(new Target.Segment[]{new Target.Segment(3, 1)});
        Target secondTarget = new Target(0);
        secondTarget.setLevelId(this.getLevelId());
        secondTarget.setSegments(new Target.Segment[]{new Target.Segment(3, 2)});
        this.setTargets(new Target[]{firstTarget, secondTarget});
    }

    @Override
    public LevelInfo.Transition getBackTransition() {
        return this.roadToTree;
    }
}
