/*
 * Sets up the tree walk level with two targets at x offsets 200 and 600 and supplies transitions
 * in both directions. Forward leads to the road and back leads to the bench, and both transitions
 * are created with false.
 */
package app.walk;

import app.script.Target;

import level.LevelInfo;

public final class TreeScene extends WalkLevel {
    /**
     * The field named treeToBench is returned by getBackTransition, and treeToRoad by
     * getForwardTransition.
     */
    private final LevelInfo.Transition treeToBench;
    private final LevelInfo.Transition treeToRoad;

    public TreeScene(float yzRatio) {
        super(LevelId.TREE, yzRatio);
        this.treeToBench = new LevelInfo.Transition("walk/transition/tree_to_bench", false);
        this.treeToRoad = new LevelInfo.Transition("walk/transition/tree_to_road", false);
        // Both targets are built with 8; the first has segment (3, 2) at offset 200, and the
        // second has segment (4, 0) at offset 600.
        Target firstTarget = new Target(8);
        firstTarget.setLevelId(this.getLevelId());
        firstTarget.setXOffset(200f);
        firstTarget.setSegments(new Target.Segment[]{new Target.Segment(3, 2)});
        Target secondTarget = new Target(8);
        secondTarget.setLevelId(this.getLevelId());
        secondTarget.setXOffset(600f);
        // The segment's level stays 0, so it applies to every level.
        secondTarget.setSegments(new Target.Segment[]{new Target.Segment(4, 0)});
        this.setTargets(new Target[]{firstTarget, secondTarget});
    }

    @Override
    public LevelInfo.Transition getForwardTransition() {
        return this.treeToRoad;
    }

    @Override
    public LevelInfo.Transition getBackTransition() {
        return this.treeToBench;
    }

}
