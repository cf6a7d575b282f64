// Stand-in for the renderer's display container (rs.lib.mp.pixi): holds its children in order and
// finds them by name; it draws nothing. Adding or removing a child tells it, and tells it and its
// own children when they come onto or leave the stage.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        child.dispatchAdded();
        if (child.parent == this && getStage() != null) {
            child.dispatchStageAdded();
        }
    }

    public void removeChild(DisplayObject child) {
        if (!children.contains(child)) {
            return;
        }
        if (getStage() != null) {
            child.dispatchStageRemoved();
        }
        if (children.remove(child)) {
            child.parent = null;
            child.dispatchRemoved();
        }
    }

    /**
     * The index of the child, -1 when it is not a child.
     */
    public int getChildIndex(DisplayObject child) {
        return children.indexOf(child);
    }

    /**
     * Moves the child to the index among the children, as it is, without removing it.
     */
    public void setChildIndex(DisplayObject child, int index) {
        if (!children.remove(child)) {
            throw new IllegalArgumentException("Not a child: " + child.getName());
        }
        children.add(Math.max(0, Math.min(index, children.size())), child);
    }

    @Override
    void dispatchStageAdded() {
        super.dispatchStageAdded();
        for (DisplayObject child : new ArrayList<>(children)) {
            if (child.parent == this) {
                child.dispatchStageAdded();
            }
        }
    }

    @Override
    void dispatchStageRemoved() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispatchStageRemoved();
        }
        super.dispatchStageRemoved();
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public DisplayObject getChildByName(String name) {
        DisplayObject child = getChildByNameOrNull(name);
        if (child == null) {
            throw new IllegalStateException("No child named " + name + " in " + getName());
        }
        return child;
    }

    @Override
    public void dispose() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        super.dispose();
    }
}
