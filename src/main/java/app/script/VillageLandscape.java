package app.script;

import app.nav.MovePath;
import scene.LandscapeContainer;

/**
 * The village landscape: its characters and props live in its arena, laid out on the village's
 * navigation graph.
 */
public class VillageLandscape extends LandscapeContainer {
    private final VillageArena arena;
    private final Model model = new Model();

    public VillageLandscape(MovePath path) {
        arena = new VillageArena(this, path);
    }

    public VillageArena getArena() {
        return arena;
    }

    public Model getModel() {
        return model;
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
