package village.action;

import animation.transition.Transition;
import app.script.ScriptSpineActor;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;
import rs.lib.mp.spine.SpineTrackEntry;
import spine.actor.AnimParams;
import util.DirectionMath;

/**
 * The script of a village human's scene (grandpa or grandma): besides the steps of every script,
 * it says which hand and head clips go with the body's clips, the time scale and blends of the
 * clips, and how the human flips while walking at 45 degrees.
 */
public abstract class ActorUtil extends ScriptSpineActor {
    private boolean headEnabled = true;

    public ActorUtil(String id) {
        super(id);
    }

    /**
     * The human the scene drives.
     */
    public VillageHumanActor getHuman() {
        return (VillageHumanActor) getActor();
    }

    /**
     * The hand clip (track 1) to play with the body clip anim: "tracks/hand/" + its last part + "/" +
     * the carry pose; "" when the skeleton has none.
     */
    public String handAnimFor(String anim) {
        String name = "tracks/hand/" + anim.substring(anim.lastIndexOf('/') + 1) + "/" + getHuman().getCarryAnimName();
        return getSpineObject().getState().hasAnimation(name) ? name : "";
    }

    /**
     * The head clips' group of the body clip anim (its folder), or null when it has none.
     */
    public String headGroupFor(String anim) {
        int slash = anim.lastIndexOf('/');
        return slash > 0 ? anim.substring(0, slash) : null;
    }

    /**
     * Whether the body clip anim has head clips (tracks 3 and 4) to play with it.
     */
    public boolean hasHeadAnims(String anim) {
        return headGroupFor(anim) != null;
    }

    /**
     * Whether the human moves its head at all.
     */
    public boolean getHeadEnabled() {
        return headEnabled;
    }

    public void setHeadEnabled(boolean headEnabled) {
        this.headEnabled = headEnabled;
    }

    /**
     * The blend, in seconds, into the head or hand clip name.
     */
    public float mixFor(String name) {
        return 0.25f;
    }

    /**
     * The clip that flips the human from the walk clip anim to the other side (side: turning to the
     * left), or null when it walks so that it has none.
     */
    public String flipAnimFor(String anim, boolean side) {
        String walk = anim.substring(anim.lastIndexOf('/') + 1);
        if (walk.isEmpty()) {
            return null;
        }
        return getActor().buildActivityName(walk + "_flip_" + (side ? "left" : "right"));
    }

    /**
     * Plays the flip clip anim on track 0; when it completes the human faces the other way and
     * then is called.
     */
    public void playFlip(String anim, String nextAnim, boolean side, Function0<Unit> then) {
        AnimParams params = new AnimParams(anim, false, false, false, 0f, Float.NaN, 1f, Float.NaN, Float.NaN, 1f,
                false, false, false, false, false);
        SpineTrackEntry entry = getActivityRegistry().setAnimation(0, params);
        entry.runOnComplete(() -> {
            setDirection(DirectionMath.INSTANCE.opposite(getDirection()));
            then.invoke();
        });
    }

    /**
     * A task of the human's own, such as going home through the door.
     */
    public static class Task {
        private float duration;

        public void run() {
        }

        /**
         * How long the task's scene runs, in seconds.
         */
        public float getDuration() {
            return duration;
        }

        public void setDuration(float duration) {
            this.duration = duration;
        }

        /**
         * The pair of clips (human, door) the task plays instead of its own choice; null: its own.
         */
        public Pair<String, String> customTracks() {
            return null;
        }
    }

    /**
     * The task that plays a pair of clips, the human's and the door's, going in at home.
     */
    public static class OpenHomeTrack extends Task {
        private Pair<String, String> animPair;

        public Pair<String, String> getAnimPair() {
            return animPair;
        }

        public void setAnimPair(Pair<String, String> animPair) {
            this.animPair = animPair;
        }

        @Override
        public void run() {
            runOpenTrack();
        }

        public void runOpenTrack() {
        }
    }

    /**
     * Turns the human to face a direction (1 left, 2 right) and finishes.
     */
    public static class TurnAction extends Transition {
        private final int direction;

        public TurnAction(int direction) {
            this.direction = direction;
        }

        @Override
        public String describe() {
            return "turn(" + direction + ")";
        }

        @Override
        public void start() {
            getStage().setDirection(direction);
            finish();
        }
    }
}
