package yo.lib.mp.gl.landscape.actor;

import app.time.AnimationTimer;
import context.LandscapeHolder;
import geom.Vector2;
import geometry.MutableVector2;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import landscape.LandscapeView;
import landscape.Projector;
import physics.Physics;
import physics.PhysicsWorld;
import rs.core.event.EventListener;
import rs.core.event.Signal;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Path;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.thread.ThreadController;
import scene.LandscapeContainer;
import yo.lib.mp.model.landscape.LandscapeInfo;
import script.ActorScript;
import util.DirectionMath;

/**
 * An actor of a landscape: a display container holding its content, placed in the landscape's
 * world (x along the view, y downwards, z away from the eye) and shown where the view's projector
 * sees that place. Once on stage it follows its ticker (the landscape's clock) while the landscape
 * plays: each frame tick(delta) moves it by its velocity vx and ticks the script it runs. An actor
 * runs one script at a time; running another cancels the first. While it is interactive and seen, a
 * touch going down on its hit rectangle is told to onTap. When it has walked out of the landscape,
 * exited() disposes it unless told otherwise.
 */
public class LandscapeActor extends Actor {
    /**
     * How far beyond the viewport an actor is put to be out of sight, in world units beyond its width.
     */
    public static final float OFF_VIEWPORT_MARGIN = 10f;

    private final LandscapeView landscapeView;
    private final DisplayObject content;
    private final Signal<RsMotionEvent> onTap = new Signal<>();
    /**
     * The listeners are held in fields so the same instance is removed as was added; a fresh
     * method reference would be a different object.
     */
    private final EventListener<Long> tickListener = this::onTicker;
    private final EventListener<Boolean> playListener = this::onLandscapePlayChange;
    private final EventListener<RsMotionEvent> motionListener = this::onStageMotion;
    /**
     * Kept so the motion listener is removed from the stage it was added to.
     */
    private Stage motionStage;
    private AnimationTimer ticker;
    private boolean onStage;
    private ActorScript script;
    private boolean toDisposeOnExit = true;
    private float vx;
    private float speedScale = 1f;
    /**
     * NaN means unset, and the actor sorts by its world z.
     */
    private float pseudoZ = Float.NaN;
    private boolean zOrderUpdateEnabled;
    private boolean flipX;
    private float xLeft;
    private float width;
    private float height;
    private int coordinateSpace;
    /**
     * Body ids in creation order; index 0 is the first body.
     */
    private final List<Long> physicsBody = new ArrayList<>();

    public LandscapeActor(LandscapeView landscapeView, DisplayObject content) {
        this.landscapeView = landscapeView;
        this.content = content;
        // By default the actor follows the renderer's ticker.
        ticker = landscapeView.getRenderer().getTicker();
        addChild(content);
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    public DisplayObject getContent() {
        return content;
    }

    public LandscapeContainer getLandscape() {
        return landscapeView.getLandscape();
    }

    public LandscapeHolder getContext() {
        return landscapeView.getContext();
    }

    public Projector getProjector() {
        return landscapeView.getProjector();
    }

    public Projector requireProjector() {
        return landscapeView.getProjector();
    }

    public ThreadController getThreadController() {
        return getLandscape().getThreadController();
    }

    /**
     * Tells the taps on the actor.
     */
    public Signal<RsMotionEvent> getOnTap() {
        return onTap;
    }

    public boolean isPlay() {
        return getLandscape().isPlay();
    }

    /**
     * Whether the actor is on the stage.
     */
    public boolean isEntered() {
        return onStage;
    }

    public AnimationTimer getTicker() {
        return ticker;
    }

    /**
     * The clock the actor follows while it is on stage.
     */
    public void setTicker(AnimationTimer ticker) {
        // The same clock returns early, so the listener is not removed and re-added.
        if (this.ticker == ticker) {
            return;
        }
        // On stage, the listener moves to the new clock. Off stage, doStageAdded attaches it to
        // whichever ticker is set then.
        if (onStage) {
            this.ticker.changeEvent.remove(tickListener);
            ticker.changeEvent.add(tickListener);
        }
        this.ticker = ticker;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        onStage = true;
        ticker.changeEvent.add(tickListener);
        getLandscape().getOnPlayChange().add(playListener);
        motionStage = getStage();
        motionStage.onMotion.add(motionListener);
        // The actor is placed at once, so its first frame on stage shows it where its world
        // position is.
        updateTransform();
    }

    @Override
    protected void doStageRemoved() {
        // The listeners go before super.doStageRemoved, while the landscape and stage are still
        // reachable.
        onStage = false;
        ticker.changeEvent.remove(tickListener);
        getLandscape().getOnPlayChange().remove(playListener);
        motionStage.onMotion.remove(motionListener);
        motionStage = null;
        super.doStageRemoved();
    }

    private void onStageMotion(RsMotionEvent e) {
        // Only fresh touches that no one else consumed count.
        if (!e.isActionDown() || e.isConsumed() || !isInteractive() || !isVisible() || isDisposed()) {
            return;
        }
        Rectangle hit = getHitRect();
        if (hit == null) {
            return;
        }
        // From the stage to the actor's own units: the view is the stage's child at its origin.
        float viewScale = landscapeView.getScale();
        // For example, with view scale 2, touch x 100, actor x 20 and scale 0.5: (100 / 2 - 20) /
        // 0.5 = 60.
        float x = (e.getX() / viewScale - getX()) / getScale();
        float y = (e.getY() / viewScale - getY()) / getScale();
        // The hit rectangle is in unmirrored units, so a mirrored actor mirrors the touch about
        // its origin.
        if (flipX) {
            x = -x;
        }
        // Edges count as hits.
        if (x >= hit.getX() && x <= hit.getX() + hit.getWidth() && y >= hit.getY() && y <= hit.getY() + hit.getHeight()) {
            onTap.dispatch(e);
        }
    }

    private void onTicker(Long delta) {
        // While the landscape is paused the ticker still fires, but actors stay frozen.
        if (isPlay() && !isDisposed()) {
            tick(delta);
        }
    }

    private void onLandscapePlayChange(Boolean play) {
        doPlayChange(play);
    }

    /**
     * Called when the landscape starts or stops playing, while the actor is on stage.
     */
    protected void doPlayChange(boolean play) {
    }

    /**
     * One frame of the landscape's clock, delta milliseconds long.
     */
    public void tick(long delta) {
        if (vx != 0f) {
            // For example, vx 60 over a delta of 500 ms moves the actor 30 units.
            setWorldX(getWorldX() + vx * delta / 1000f);
        }
        ActorScript current = script;
        if (current != null && !current.isFinished() && !current.isPaused()) {
            current.tick(delta);
        }
    }

    public ActorScript getScript() {
        return script;
    }

    public ActorScript getCurrentScript() {
        return script;
    }

    public void runScript(ActorScript script) {
        runScript(script, null);
    }

    /**
     * Runs the script on this actor, cancelling the one it runs; the callback is told when the
     * script has finished or was cancelled.
     */
    public <S extends ActorScript> void runScript(S script, Function1<? super S, Unit> callback) {
        ActorScript previous = this.script;
        // Running the same script again, or after the previous one finished, cancels nothing.
        if (previous != null && previous != script && !previous.isFinished()) {
            previous.cancel();
        }
        this.script = script;
        // The listener is added before start, so a script that finishes during start still
        // reports.
        script.getOnFinish().add(value -> {
            // A script that was replaced finishes without clearing the script that came after it.
            if (this.script == script) {
                this.script = null;
            }
            if (callback != null) {
                callback.invoke(script);
            }
        });
        // this.script is set first, so getScript returns the script while it starts.
        script.start(this);
    }

    /**
     * The actor has walked out of the landscape: doExited(), then it is disposed when it is to be.
     */
    public void exited() {
        doExited();
        if (toDisposeOnExit) {
            dispose();
        }
    }

    protected void doExited() {
    }

    /**
     * Cancels the script, leaves the parent, takes its bodies out of the physics world, then
     * disposes as a container does (doDispose(), then the content).
     */
    @Override
    public void dispose() {
        // Disposing twice does nothing.
        if (isDisposed()) {
            return;
        }
        ActorScript current = script;
        // Cleared before cancel, so the script's finish handler finds it no longer current.
        script = null;
        if (current != null && !current.isFinished()) {
            current.cancel();
        }
        DisplayObjectContainer parent = getParent();
        if (parent != null) {
            parent.removeChild(this);
        }
        // The bodies leave the physics world before the container is disposed.
        removeShape();
        super.dispose();
    }

    public boolean getToDisposeOnExit() {
        return toDisposeOnExit;
    }

    public void setToDisposeOnExit(boolean toDisposeOnExit) {
        this.toDisposeOnExit = toDisposeOnExit;
    }

    /**
     * The velocity along world x, in world units a second.
     */
    public float getVx() {
        return vx;
    }

    public void setVx(float vx) {
        this.vx = vx;
    }

    /**
     * How fast the actor moves and animates compared with its normal pace.
     */
    public float getSpeedScale() {
        return speedScale;
    }

    public void setSpeedScale(float speedScale) {
        this.speedScale = speedScale;
    }

    /**
     * Where the actor is seen along the view.
     */
    public float getScreenX() {
        return getX();
    }

    /**
     * Moves the actor along world x so that it is seen at screen x.
     */
    public void setScreenX(float screenX) {
        // Converted at the actor's current world z; the screen y is unchanged.
        setWorldX(getProjector().toWorldX(screenX, getWorldZ()));
    }

    public float getScreenY() {
        return getY();
    }

    /**
     * How wide the actor is seen, in view units.
     */
    public float getScreenWidth() {
        // Width may be negative, so its magnitude is used.
        return Math.abs(width);
    }

    @Override
    public void setWorldX(float worldX) {
        super.setWorldX(worldX);
        updateTransform();
    }

    @Override
    public void setWorldY(float worldY) {
        super.setWorldY(worldY);
        updateTransform();
    }

    @Override
    public void setWorldZ(float worldZ) {
        super.setWorldZ(worldZ);
        updateTransform();
    }

    public void setWorldPosition(float x, float y, float z) {
        // The super setters skip the per-axis updateTransform, so one update covers all three
        // axes.
        super.setWorldX(x);
        super.setWorldY(y);
        super.setWorldZ(z);
        updateTransform();
    }

    /**
     * The place on the ground, world x and z.
     */
    public Vector2 getWorldPosition() {
        return getWorldPositionXZ();
    }

    /**
     * Sets world x, y and z from the vector's three components.
     */
    public void setWorldPosition(MutableVector2 position) {
        // The data array must hold x, y and z; fewer than three values throw.
        float[] data = position.getData();
        setWorldPosition(data[0], data[1], data[2]);
    }

    public void setWorldPosition(Vector2 positionXZ) {
        setWorldPositionXZ(positionXZ);
    }

    public Vector2 getWorldPositionXZ() {
        return new Vector2(getWorldX(), getWorldZ());
    }

    public void setWorldPositionXZ(Vector2 position) {
        // The vector's y is world z, and world y is kept.
        setWorldPosition(position.getX(), getWorldY(), position.getY());
    }

    public Vector2 getWorldPositionXY() {
        return new Vector2(getWorldX(), getWorldY());
    }

    public void setWorldPositionXY(Vector2 position) {
        setWorldPosition(position.getX(), position.getY(), getWorldZ());
    }

    /**
     * Places the actor on the view where the projector sees its world position and, when z-order
     * updates are on, among its siblings by depth: farther actors first.
     */
    public void updateTransform() {
        Projector projector = getProjector();
        float z = getWorldZ();
        setX(projector.toScreenX(getWorldX(), z));
        setY(projector.toScreenY(getWorldY(), z));
        if (zOrderUpdateEnabled) {
            updateZOrder();
        }
    }

    private void updateZOrder() {
        DisplayObjectContainer parent = getParent();
        if (parent == null) {
            return;
        }
        // For example, with children [A z 5, self z 3, B z 8], index ends at 3, one past B. Since
        // current 1 < 3, self moves to 2: [A, B, self]. Farther actors draw first, and equal
        // depths stay in front of this one. Children that are not actors are ignored.
        float depth = getDepth();
        int index = 0;
        for (DisplayObject child : parent.getChildren()) {
            if (child == this) {
                continue;
            }
            if (child instanceof LandscapeActor && ((LandscapeActor) child).getDepth() >= depth) {
                index = parent.getChildIndex(child) + 1;
            }
        }
        int current = parent.getChildIndex(this);
        parent.setChildIndex(this, current < index ? index - 1 : index);
    }

    /**
     * The depth the actor is sorted by: its pseudo z when set, else its world z.
     */
    public float getDepth() {
        return Float.isNaN(pseudoZ) ? getWorldZ() : pseudoZ;
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    /**
     * Sorts the actor as if it were at this depth; NaN sorts it by its world z again.
     */
    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
        if (zOrderUpdateEnabled) {
            updateZOrder();
        }
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean zOrderUpdateEnabled) {
        this.zOrderUpdateEnabled = zOrderUpdateEnabled;
        if (zOrderUpdateEnabled) {
            updateZOrder();
        }
    }

    /**
     * How far away the actor is, as the landscape's colours take it: its depth as a part of the
     * projection's (0 near, 1 at the far end).
     */
    public float getDistanceMeters() {
        // For example, z 250 with a projection depth of 1000 gives 0.25.
        return getWorldZ() / landscapeView.getProjection().getDepth();
    }

    /**
     * The scale the actor is seen at: its own times the perspective's at its depth.
     */
    public float getScreenScale() {
        // For example, scale 2 with a perspective scale of 0.5 at the actor's z gives 1.
        return getScale() * getProjector().getScale(getWorldZ());
    }

    /**
     * The world x of a side of the viewport (1 left, 2 right) at the actor's depth.
     */
    public float getViewportSideWorldX(int side) {
        return getViewportSideWorldX(side, getWorldZ());
    }

    public float getViewportSideWorldX(int side, float z) {
        return getProjector().toWorldX(landscapeView.screenEdgeX(side), z);
    }

    /**
     * The world x just beyond a side of the viewport (1 left, 2 right), where the actor is out of
     * sight.
     */
    public float getOffViewportWorldX(int side) {
        return getOffViewportWorldX(side, getWorldZ());
    }

    public float getOffViewportWorldX(int side, float z) {
        // For example, width 100 with perspective scale 0.5 gives 200 world units, plus 10, beyond
        // the edge, outward by DirectionMath.sign(side).
        float beyond = Math.abs(width) / getProjector().getScale(z) + OFF_VIEWPORT_MARGIN;
        return getViewportSideWorldX(side, z) + DirectionMath.sign(side) * beyond;
    }

    public boolean isFlipX() {
        return flipX;
    }

    /**
     * Whether the content is drawn mirrored.
     */
    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    /**
     * Where the actor's drawing starts left of its place, in view units.
     */
    public float getXLeft() {
        return xLeft;
    }

    public void setXLeft(float xLeft) {
        this.xLeft = xLeft;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * The space the actor's coordinates are given in: 0 the landscape's world.
     */
    public int getCoordinateSpace() {
        return coordinateSpace;
    }

    public void setCoordinateSpace(int coordinateSpace) {
        this.coordinateSpace = coordinateSpace;
    }

    /**
     * The info of the landscape the actor is in, with the values the landscape keeps.
     */
    public LandscapeInfo getLandscapeInfo() {
        return getLandscape().getInfo();
    }

    /**
     * The actor's bodies in the physics world (Physics.engine.world), by id: one for a convex shape,
     * one a point of the line for a rope; empty while the actor has no shape there.
     */
    public List<Long> getPhysicsBody() {
        return physicsBody;
    }

    /**
     * Puts the actor's convex content into the physics world as one body, where the actor is. The
     * numbers are the body's material as the engine takes them; the stand-in world keeps none.
     */
    public void addConvexShape(float... material) {
        // The body is placed at world x and y; its id is appended after any earlier ones.
        physicsBody.add(Physics.INSTANCE.getEngine().getWorld().createBody(getWorldX(), getWorldY()));
    }

    /**
     * Puts the actor's path content into the physics world as a rope of the given length: a body at
     * each point of the path, each tied to the next by a joint of an equal share of the length. The
     * rest are the rope's settings as the engine takes them; the stand-in world keeps none.
     *
     * @return the joints' ids, whose lengths can be scaled (PhysicsWorld.setJointLengthFactor)
     */
    public List<Long> addRopeShape(float length, float mass, Vector2 anchor, float damping, boolean... flags) {
        PhysicsWorld world = Physics.INSTANCE.getEngine().getWorld();
        // The content must be a Path, or the cast throws.
        Vector2[] points = ((Path) content).getPoints();
        List<Long> joints = new ArrayList<>();
        for (int i = 0; i < points.length; i++) {
            long body = world.createBody(points[i].getX(), points[i].getY());
            if (i > 0) {
                // Each body is tied to the one before it. For example, 5 points with length 100
                // give 4 joints of 25. One point gives no joints and no division, and an empty
                // path adds nothing.
                joints.add(world.createJoint(physicsBody.get(physicsBody.size() - 1), body, length / (points.length - 1)));
            }
            physicsBody.add(body);
        }
        return joints;
    }

    /**
     * Ties the actor's body (by its index) to other's body with a ball joint: the point anchor of
     * the one (in its own space) is held at the point otherAnchor of the other, each free to turn
     * about it. The stand-in world keeps the joint, with no length, but not its anchors.
     */
    public long addJointBall(LandscapeActor other, int body, int otherBody, Vector2 anchor, Vector2 otherAnchor) {
        // The indexes go into both actors' body lists; an index out of range throws.
        return Physics.INSTANCE.getEngine().getWorld().createJoint(physicsBody.get(body), other.physicsBody.get(otherBody), 0f);
    }

    /**
     * Takes the actor's bodies out of the physics world, and the joints they are part of with them.
     */
    public void removeShape() {
        for (long body : physicsBody) {
            Physics.INSTANCE.getEngine().getWorld().removeBody(body);
        }
        // Cleared so a later removeShape, as in dispose, removes nothing twice.
        physicsBody.clear();
    }

    /**
     * Turns the actor's (first) body with the torque.
     */
    public void applyTorque(float torque) {
        // Throws when the actor has no body.
        Physics.INSTANCE.getEngine().getWorld().applyTorque(physicsBody.get(0), torque);
    }
}
