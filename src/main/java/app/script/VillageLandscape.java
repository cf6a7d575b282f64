package app.script;

import app.label.WeatherLayer;
import app.nav.MovePath;
import landscape.LandscapeView;
import scene.LandscapeContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The village landscape: its characters and props live in its arena, laid out on the village's
 * navigation graph.
 */
public class VillageLandscape extends LandscapeContainer {
    private final VillageArena arena;
    private final Model model = new Model();
    private final WeatherLayer weather = new WeatherLayer();
    private final Viewport viewport = new Viewport();
    private final ItemList itemList = new ItemList();
    private final Motion motion = new Motion();

    public VillageLandscape(MovePath path) {
        arena = new VillageArena(this, path);
    }

    public VillageArena getArena() {
        return arena;
    }

    public Model getModel() {
        return model;
    }

    public WeatherLayer weather() {
        return weather;
    }

    /**
     * The view the village is shown in.
     */
    public LandscapeView stage() {
        return getStage();
    }

    public Viewport viewport() {
        return viewport;
    }

    public ItemList itemList() {
        return itemList;
    }

    public Motion motion() {
        return motion;
    }

    @Override
    protected void doDispose() {
        arena.dispose();
        super.doDispose();
    }

    /**
     * The village's own state.
     */
    public static class Model {
        private final DoorState doorState = new DoorState();

        public DoorState getDoorState() {
            return doorState;
        }
    }

    /**
     * The range of x that the view may be moved over.
     */
    public static class Viewport {
        private float leftBound;
        private float rightBound;

        public void setLeftBound(float leftBound) {
            this.leftBound = leftBound;
        }

        public void setRightBound(float rightBound) {
            this.rightBound = rightBound;
        }
    }

    /**
     * The village's items, each with its state.
     */
    public static class ItemList {
        private final List<Item> items = new ArrayList<>();

        public List<Item> items() {
            return items;
        }
    }

    public static class Item {
        private final ItemState state = new ItemState();

        public ItemState getState() {
            return state;
        }
    }

    /**
     * Whether an item takes part in the village and whether it is seen.
     */
    public static class ItemState {
        private boolean active;
        private boolean visible;

        public boolean getActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * How fast things move across the village's view.
     */
    public static class Motion {
        private float speed;

        public void setSpeed(float speed) {
            this.speed = speed;
        }
    }

    /**
     * Whether the house door stands open.
     */
    public static class DoorState {
        private boolean open;

        public boolean isOpen() {
            return open;
        }

        public void setOpen(boolean open) {
            this.open = open;
        }
    }
}
