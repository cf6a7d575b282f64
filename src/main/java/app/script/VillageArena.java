package app.script;

import sound.SoundTrack;
import static rs.core.MpLoggerKt.log;

import app.chicken.ChickenFlock;
import app.dog.DogActor;
import app.grandma.Grandma;
import app.grandpa.GrandpaActor;
import app.hero.Horse;
import app.milking.DualActorScript;
import app.milking.GrandpaPhotoScene;
import app.milking.PattyCakeBehavior;
import app.milking.SnowballActivity;
import app.milking.SwingScene;
import app.nav.MovePath;
import app.village.cow.Cow;
import app.walk.VillageMap;
import event.EventBus;
import kotlin.Unit;
import landscape.LandscapeView;
import level.LevelInfo;
import pig.Pig;
import kotlin.jvm.functions.Function1;
import rs.core.task.Task;
import rs.core.task.TaskEvent;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.spine.SpineObject;
import script.ActorScript;
import spine.actor.SpineActor;
import util.DebugFlags;
import village.ActorPositions;
import village.DoorController;
import village.action.GoToTargetCommand;
import village.cat.Cat;
import village.cat.CatWanderBehavior;
import stork.VillageHost;

import java.util.ArrayList;
import java.util.List;

/**
 * What the village is made of: its navigation graph and walk levels, the container its actors are
 * shown in, its characters and the props its scenes share.
 */
public class VillageArena {
    /**
     * nav and walkLevels are both built from the same path given to the constructor.
     */
    private final VillageLandscape landscape;
    private final MovePath nav;
    private final VillageMap walkLevels;
    private final Container container = new Container();
    private final EventBus eventBus = new EventBus();
    private final SpineRegistry spineRegistry = new SpineRegistry();
    private boolean disposed;
    /**
     * 0 until setOverlayColor is called.
     */
    private int overlayColor;
    private ActorPositions benchController;
    private DoorController doorController;

    private GrandpaActor grandpa;
    private Grandma grandma;
    private DogActor dog;
    private Cat cat;
    private Cow cow;
    private Horse horse;
    private Pig pig;
    private AppleTreeActor tree;
    private ChickenFlock chickenFlock;
    private VillageHost storkController;
    private SpineObject snowmanSpine;

    // Props made once by VillageObjects and shared by the scenes.
    private SpineActor bucketActor;
    private SpineActor sausageActor;
    private SpineActor stickActor;
    private SpineActor waterPluhActor;
    private SpineActor waterSplashActor;

    public VillageArena(VillageLandscape landscape, MovePath path) {
        this.landscape = landscape;
        this.nav = path;
        this.walkLevels = new VillageMap(path);
    }

    public VillageLandscape getLandscape() {
        return landscape;
    }

    /**
     * The village's navigation graph.
     */
    public MovePath getNav() {
        return nav;
    }

    /**
     * The navigation graph under the name some scenes give it.
     */
    public MovePath getGrid() {
        return nav;
    }

    /**
     * The village's walk levels.
     */
    public VillageMap getWalkLevels() {
        return walkLevels;
    }

    /**
     * The village's one event bus: its scripts post and hear one another's news on it.
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Where the village's actors are shown.
     */
    public Container getContainer() {
        return container;
    }

    /**
     * The colour of shadows, which follows the light.
     */
    public int getOverlayColor() {
        return overlayColor;
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }

    /**
     * Where the humans sit on the bench.
     */
    public ActorPositions getBenchController() {
        // Made on the first call from the landscape's view at that moment. Later calls return the
        // same object.
        if (benchController == null) {
            benchController = new ActorPositions(landscape.getView());
        }
        return benchController;
    }

    /**
     * A task that finishes once every character of the village is loaded. It starts as its finish
     * callback is set, so that the callback is there when it finishes.
     */
    public Task createSceneTask() {
        // Do not call start separately. Setting the finish callback starts the task, so the
        // callback is always in place before done() can run.
        return new Task() {
            private int pending;

            @Override
            public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
                super.setOnFinishCallbackFun(callback);
                start();
            }

            @Override
            protected void doStart() {
                List<SpineActor> actors = new ArrayList<>();
                // Characters not yet created are skipped. Before start() all seven are null, so
                // pending is 0 and the task finishes at once.
                for (SpineActor actor : new SpineActor[]{grandpa, grandma, dog, cat, cow, horse, pig}) {
                    if (actor != null) {
                        actors.add(actor);
                    }
                }
                // The count is fixed before any load is asked for. A load callback that runs at
                // once then only decrements it and cannot reach 0 early. With all seven present,
                // done() runs on the seventh callback.
                pending = actors.size();
                if (pending == 0) {
                    done();
                    return;
                }
                for (SpineActor actor : actors) {
                    actor.loadAsync(loaded -> {
                        pending--;
                        if (pending == 0) {
                            done();
                        }
                        return Unit.INSTANCE;
                    });
                }
            }
        };
    }

    /**
     * Brings the village out: loads its props, creates its characters on its container and starts
     * each of them the way it starts itself.
     */
    public void start() {
        LandscapeView view = landscape.getView();
        // Each walk level is attached to the view before anything is placed on it.
        for (LevelInfo level : walkLevels.getLevels()) {
            level.attach(view);
        }
        VillageObjects objects = new VillageObjects(this);
        // Each prop loads on its own. doorController and snowmanSpine stay null until their
        // callbacks run.
        objects.loadDoor(obj -> {
            doorController = new DoorController((SpineObject) obj, view);
            return Unit.INSTANCE;
        }).start();
        objects.loadWell(obj -> {
            objects.placeWell((SpineObject) obj);
            return Unit.INSTANCE;
        }).start();
        objects.loadWoodLog(obj -> {
            objects.placeStump((SpineObject) obj);
            return Unit.INSTANCE;
        }).start();
        objects.loadTreeAdd(obj -> {
            objects.placeTreeAdd((SpineObject) obj);
            return Unit.INSTANCE;
        }).start();
        objects.loadSnowman(obj -> {
            snowmanSpine = (SpineObject) obj;
            objects.placeSnowman(snowmanSpine);
            return Unit.INSTANCE;
        }).start();

        tree = new AppleTreeActor(view);
        tree.loadAsync(loaded -> {
            tree.enter();
            return Unit.INSTANCE;
        });
        pig = new Pig(view);
        // Hidden on creation. Only a scene makes it visible.
        pig.setVisible(false);
        enter(pig);
        chickenFlock = new ChickenFlock(view);
        chickenFlock.reset();

        // Grandpa and grandma are started right away. The dog and cat are shown and started only
        // from their load callbacks.
        grandpa = new GrandpaActor(view);
        enter(grandpa);
        grandpa.start();
        grandma = new Grandma(view);
        enter(grandma);
        grandma.start();
        // The dog and the cat are spawned here; their scripts only move them and show or hide them.
        // The dog's roaming and the cat's wander end now and then, and are started again.
        dog = new DogActor(view);
        enter(dog);
        dog.loadAsync(loaded -> {
            dog.show();
            keepGoing(dog, dog::startRoaming);
            return Unit.INSTANCE;
        });
        cat = new Cat(view);
        enter(cat);
        cat.loadAsync(loaded -> {
            cat.show();
            keepGoing(cat, () -> cat.runScript(new CatWanderBehavior()));
            return Unit.INSTANCE;
        });
        cow = new Cow(view);
        enter(cow);
        cow.startWandering();
        horse = new Horse(view);
        enter(horse);
        horse.startWander();
        // The stork's nest on the roof, and the stork, out of the view until it comes.
        storkController = new VillageHost(view);
        enter(storkController.getNest());
        enter(storkController.getStork());
        storkController.reset();
    }

    /**
     * Starts a character's own script as start does, and again each time that script has ended by
     * itself (one cancelled, as a scene or an action takes the character, is not started again).
     */
    public void keepGoing(SpineActor character, Runnable start) {
        // start must give the character its new script at once. The script read next is the one
        // whose finish is watched, and each finish adds a handler on the script that replaces it.
        start.run();
        ActorScript script = character.getScript();
        script.getOnFinish().add(ended -> {
            if (!script.isCancelled()) {
                keepGoing(character, start);
            }
        });
    }

    /**
     * Puts a character of the village on its container.
     */
    private void enter(SpineActor character) {
        container.addChild(character);
        log("Village", character.getName() + " created");
    }

    public SoundManager getSoundManager() {
        // Returns a new SoundManager on every call.
        return new SoundManager();
    }

    /**
     * Makes the village's sound tracks.
     */
    public class SoundManager {
        public SoundTrack createTrack(String path) {
            return new SoundTrack(path);
        }
    }

    public SpineRegistry getSpineRegistry() {
        return spineRegistry;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Set first so that isDisposed reports true during teardown. The null checks cover props and
     * flocks that were never made because start() did not run or a load had not finished.
     */
    public void dispose() {
        disposed = true;
        if (chickenFlock != null) {
            chickenFlock.disposeChickens();
        }
        if (doorController != null) {
            doorController.unsubscribeCulture();
        }
        // The container goes last, after the flock and the door have been released.
        container.dispose();
    }

    /**
     * The house door, once its skeleton is loaded.
     */
    public DoorController getDoorController() {
        return doorController;
    }

    public void setDoorController(DoorController doorController) {
        this.doorController = doorController;
    }

    // The village's events: grandpa and grandma meet for a scene of the two (grandpa's wander starts
    // one now and then while grandma is in, and the village's actions start them).

    /**
     * Grandpa swings grandma on the apple tree's swing.
     */
    public void launchSwingScene() {
        SwingScene scene = new SwingScene(grandpa, grandma);
        playPair(scene, scene.getSceneName(), scene.new SwingReturnState(), scene.new SwingApproachState());
    }

    /**
     * Grandpa takes photos of grandma posing.
     */
    public void launchPhotoScene() {
        GrandpaPhotoScene scene = new GrandpaPhotoScene(grandpa, grandma);
        // The location is chosen before playPair, so both spots already use it.
        scene.chooseLocation();
        playPair(scene, scene.getPhotoName(), scene.new GrandpaPhotoTask(), scene.new GrandmaPhotoTask());
    }

    /**
     * Grandpa and grandma play patty-cake.
     */
    public void launchPattyCakeScene() {
        PattyCakeBehavior scene = new PattyCakeBehavior(grandpa, grandma);
        // Randomized before playPair, for the same reason.
        scene.randomizeState();
        playPair(scene, scene.getSceneName(), scene.new GrandpaPattyCakeTrack(), scene.new GrandmaPattyCakeTrack());
    }

    /**
     * Grandpa and grandma have a snowball fight (a winter scene).
     */
    public void launchSnowballFight() {
        SnowballActivity scene = new SnowballActivity(grandpa, grandma);
        // Set up before playPair, for the same reason.
        scene.randomizeSetup();
        playPair(scene, scene.getActivityName(), scene.new GrandpaSnowballTask(), scene.new GrandmaSnowballTask());
    }

    /**
     * Both go to their spots of the scene, through their own play calls, going to its activity
     * (set once each is loaded: a play call starts from no activity); there the scene starts.
     */
    private void playPair(DualActorScript scene, String activity, Target grandpaSpot, Target grandmaSpot) {
        // Both get the interaction before either walk is played. Only grandpa is seized; grandma's
        // play call alone takes her.
        grandpa.setInteraction(scene);
        grandma.setInteraction(scene);
        grandpa.seize(() -> Unit.INSTANCE);
        grandpa.playScript(new GoToTargetCommand(grandpaSpot), null);
        grandma.playScript(new GoToTargetCommand(grandmaSpot), null);
        // Each activity is set inside its own load, after the walk has been played.
        grandpa.loadAsync(actor -> {
            actor.setGoingActivity(activity);
            return Unit.INSTANCE;
        });
        grandma.loadAsync(actor -> {
            actor.setGoingActivity(activity);
            return Unit.INSTANCE;
        });
    }

    /**
     * Shows spine objects that no actor holds: each gets its own actor on the village's container.
     */
    public class SpineRegistry {
        public void add(SpineObject spine) {
            // Every call makes a new actor, so adding the same spine twice shows it twice.
            container.addChild(new SpineActor(landscape.getView(), spine));
        }
    }

    public GrandpaActor getGrandpa() {
        return grandpa;
    }

    public void setGrandpa(GrandpaActor grandpa) {
        this.grandpa = grandpa;
    }

    public Grandma getGrandma() {
        return grandma;
    }

    public void setGrandma(Grandma grandma) {
        this.grandma = grandma;
    }

    public DogActor getDog() {
        return dog;
    }

    public void setDog(DogActor dog) {
        this.dog = dog;
    }

    public Cat getCat() {
        return cat;
    }

    public void setCat(Cat cat) {
        this.cat = cat;
    }

    public Cow getCow() {
        return cow;
    }

    public void setCow(Cow cow) {
        this.cow = cow;
    }

    public Horse getHorse() {
        return horse;
    }

    public void setHorse(Horse horse) {
        this.horse = horse;
    }

    /**
     * The pig, out of sight until a scene brings it out.
     */
    public Pig getPig() {
        return pig;
    }

    public void setPig(Pig pig) {
        this.pig = pig;
    }

    /**
     * The yard's nav nodes, left to right, along which grandpa chases the pig when it was asleep
     * (the spots the sled scene uses, its two ends first and last).
     */
    public List<Integer> getSleepIndices() {
        return PIG_RUN_NODES;
    }

    /**
     * The nav nodes along which grandpa chases the pig when it was after the cat; the village has
     * no other run for that, so they are the same nodes as {@link #getSleepIndices()}.
     */
    public List<Integer> getCatIndices() {
        return PIG_RUN_NODES;
    }

    /**
     * Indices into the nav graph, in the order the chase runs. List.of makes it unmodifiable, and
     * both getters hand out this same list.
     */
    private static final List<Integer> PIG_RUN_NODES = List.of(24, 5, 0, 23, 1, 21, 22);

    public AppleTreeActor getTree() {
        return tree;
    }

    public void setTree(AppleTreeActor tree) {
        this.tree = tree;
    }

    /**
     * The stork's visits to its nest.
     */
    public VillageHost getStorkController() {
        return storkController;
    }

    public ChickenFlock getChickenFlock() {
        return chickenFlock;
    }

    public void setChickenFlock(ChickenFlock chickenFlock) {
        this.chickenFlock = chickenFlock;
    }

    public SpineObject getSnowmanSpine() {
        return snowmanSpine;
    }

    public void setSnowmanSpine(SpineObject snowmanSpine) {
        this.snowmanSpine = snowmanSpine;
    }

    public SpineActor getBucketActor() {
        return bucketActor;
    }

    public void setBucketActor(SpineActor bucketActor) {
        this.bucketActor = bucketActor;
    }

    public SpineActor getSausageActor() {
        return sausageActor;
    }

    public void setSausageActor(SpineActor sausageActor) {
        this.sausageActor = sausageActor;
    }

    public SpineActor getStickActor() {
        return stickActor;
    }

    public void setStickActor(SpineActor stickActor) {
        this.stickActor = stickActor;
    }

    public SpineActor getWaterPluhActor() {
        return waterPluhActor;
    }

    public void setWaterPluhActor(SpineActor waterPluhActor) {
        this.waterPluhActor = waterPluhActor;
    }

    public SpineActor getWaterSplashActor() {
        return waterSplashActor;
    }

    public void setWaterSplashActor(SpineActor waterSplashActor) {
        this.waterSplashActor = waterSplashActor;
    }

    private final MilkState milkBowl = new MilkState();

    /**
     * The cat's milk bowl: grandma sets it out, the cat drinks from it.
     */
    public MilkState getMilkBowl() {
        return milkBowl;
    }

    /**
     * Whether the village is shown in debug mode, with its debug aids (tapping grandpa or grandma
     * cycles their skins): in a debug build.
     */
    public boolean isDebugMode() {
        // Read from a static flag on every call. Nothing is stored per arena.
        return DebugFlags.isDebug;
    }

    /**
     * Shows or hides an actor's trace, the mark at its pivot, as the landscape's info asks
     * ("show_actor_trace").
     */
    public void setShowActorTrace(SpineActor actor, boolean show) {
        actor.setPivotVisible(show);
    }

    private final SausageLayer sausageLayer = new SausageLayer();

    /**
     * Where the sausage that grandpa feeds the dog is shown.
     */
    public SausageLayer getSausageLayer() {
        return sausageLayer;
    }

    /**
     * The view the village's spine actors are shown in.
     */
    public LandscapeView getSpineStage() {
        return landscape.getView();
    }

    public class SausageLayer {
        /**
         * The sausage actor, made once and shared by the feeding scenes; hidden until a scene
         * places it.
         */
        public SpineActor createSausage() {
            // Builds a new VillageObjects each time it is called.
            return new VillageObjects(VillageArena.this).getSosiska(null);
        }
    }
}
