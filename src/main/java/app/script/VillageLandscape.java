package app.script;

import app.bug.BugSpawner;
import app.info.LandscapeModel;
import app.label.WeatherLayer;
import app.nav.MovePath;
import landscape.LandscapeView;
import org.json.JSONException;
import scene.LandscapeContainer;
import village.butterfly.ButterflyPart;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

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
    private final BugSpawner bugSpawner = new BugSpawner();
    private final ButterflyPart butterflyPart = new ButterflyPart();
    /**
     * The horizon's y in view units, set on the view in doInit.
     */
    private static final float HORIZON_Y = 650f;

    public VillageLandscape(MovePath path) {
        arena = new VillageArena(this, path);
    }

    /**
     * The village on its own navigation graph, the landscape's nav.json.
     */
    public VillageLandscape() {
        this(readNav());
    }

    private static MovePath readNav() {
        // The delimiter "\A" matches only at the start of the input, so a single next() returns
        // the whole file as one string.
        try (InputStream in = VillageLandscape.class.getResourceAsStream("/landscape/village2/nav.json");
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return MovePath.fromJson(scanner.useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            // IO and JSON errors are rethrown unchecked, with the cause kept, so construction
            // fails instead of leaving a village without nav.
            throw new IllegalStateException("No navigation graph for the village", e);
        }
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

    /**
     * The part that sends the grass bugs across the village, now and then.
     */
    public BugSpawner getBugSpawner() {
        return bugSpawner;
    }

    /**
     * The part that sends the butterflies, moths and fireflies across the village, now and then.
     */
    public ButterflyPart getButterflyPart() {
        return butterflyPart;
    }

    /**
     * Shows the village in its view, with the horizon where the village's picture has it (its ground
     * seen from its nearest level on), and brings its characters and props out, with its insects.
     */
    @Override
    protected void doInit() {
        LandscapeView view = new LandscapeView(this);
        view.setHorizonY(HORIZON_Y);
        // The view's bottom is the bottom of the ground walk level, so nothing is shown below the
        // nearest level.
        view.getBounds().setBottom(arena.getWalkLevels().ground().bottom());
        // Must come before arena.start(), which reads the view from the landscape.
        setView(view);
        view.addChild(arena.getContainer());
        // Both parts are added to the view's root before the arena starts.
        view.getRoot().addPart(bugSpawner);
        view.getRoot().addPart(butterflyPart);
        arena.start();
    }

    @Override
    protected void doDispose() {
        // The arena is disposed before the base teardown, while the view it reads is still there.
        arena.dispose();
        super.doDispose();
    }

    /**
     * The village's own state, beside what every landscape shows of itself.
     */
    public static class Model extends LandscapeModel {
        private final DoorState doorState = new DoorState();

        public DoorState getDoorState() {
            return doorState;
        }
    }

    /**
     * The range of x that the view may be moved over.
     */
    public static class Viewport {
        /**
         * Both bounds are 0 until set.
         */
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
     * The village's four items, each with its state.
     */
    public static class ItemList {
        /**
         * Arrays.asList gives a fixed size. Items can be replaced but not added or removed, so
         * there are always four.
         */
        private final List<Item> items = Arrays.asList(new Item(), new Item(), new Item(), new Item());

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

        public boolean isVisible() {
            return visible;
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
