/*
 * Builds a flock of one rooster plus three or four chickens, all added to the arena container when
 * constructed. reset decides with even odds, or always under the debug flag, whether this is a
 * night. On a night, each bird gets a ChickenBehavior at one shared checkpoint. reset then starts
 * a countdown timer whose ticks alternate between a "show" and another state, re-adding and
 * regrazing birds only on nights. forEachChicken and peckAt cast every bird's script to
 * ChickenBehavior, so they expect reset's asynchronous script setup to have finished.
 * releaseChickens and disposeChickens both detach the tick handler and stop the timer before
 * touching the birds.
 */
package app.chicken

import app.script.VillageLandscape
import animation.transition.DelayTask
import app.time.CountDownTimer
import geom.Vector2
import landscape.LandscapeView
import rs.core.task.Task
import util.DebugFlags
import spine.actor.SpineActor
import kotlin.random.Random

class ChickenFlock(private val view: LandscapeView) {

    private val villageLandscape = view.getLandscape() as VillageLandscape

    private val villageModel by lazy {
        villageLandscape.getArena()
    }

    private var night = false

    private val timer = CountDownTimer(600000)

    private class PeckPose(
        val offsetX: Float,
        val offsetY: Float,
        val direction: Int,
        val frame: Int,
    )

    /**
     * nextInt's upper bound is exclusive, so this is 3 or 4 and the flock holds 4 or 5 birds in
     * total.
     */
    private val chickenCount = Random.nextInt(3, 5)
    /**
     * Checkpoint indices from which reset draws the flock's shared start point.
     */
    private val startPoints = listOf(25, 34, 5)
    private var chickens = mutableListOf<SpineActor>()
    private val rooster: SpineActor

    init {
        // The rooster is created first so it sits at index 0, which placeChicken treats as the
        // rooster.
        rooster = createChicken("rooster")
        chickens.add(rooster)
        for (i in 0 until chickenCount) {
            chickens.add(createChicken("chicken"))
        }
    }

    private fun getLayer() = villageModel.getContainer()
    private fun isPaused() = !villageLandscape.isPlay

    /**
     * Replaces the "chicken.skel" that Chicken sets by default with "$name.skel", so the same
     * actor class serves both kinds of bird.
     */
    private fun createChicken(name: String): SpineActor {
        val chicken = Chicken(view)
        chicken.skeletonFiles = arrayOf("$name.skel")
        chicken.rooster = (name == "rooster")
        getLayer().addChild(chicken)
        return chicken
    }

    private fun startTimer() {
        timer.setState("show")
        // Clearing old handlers first keeps repeated reset calls from stacking several tick
        // handlers on one timer.
        timer.onTick.removeAll()
        timer.onTick.add { event ->
            val paused = isPaused()
            val chickenList = when {
                // By day the list is empty, so ticks only flip the timer state and delay.
                !night -> emptyList<SpineActor>()
                else -> chickens
            }
            // In "show", each bird is re-added after loading, and birds whose script is not
            // running get a grace timer below 500. The state then moves to "hide" with a 420000
            // delay. In any other state, unless paused, birds graze at checkpoint 25 and the state
            // returns to "show". While paused it stays put and retries after 600000.
            when (timer.getState()) {
                "show" -> {
                    chickenList.forEach { chicken ->
                        val chickenScript = chicken.script as ChickenBehavior
                        chicken.loadAsync {
                            getLayer().addChild(chicken)
                            if (!chickenScript.isRunning()) {
                                chickenScript.setGraceTimer(Random.nextInt(500))
                            }
                        }
                    }
                    timer.setState("hide")
                    timer.setDelay(420000L)
                }

                else -> {
                    if (!paused) {
                        chickenList.forEach { chicken ->
                            val chickenScript = chicken.script as ChickenBehavior
                            chicken.loadAsync {
                                getLayer().addChild(chicken)
                                chickenScript.graze(25)
                            }
                        }
                        timer.setState("show")
                    }
                    timer.setDelay(600000L)
                }
            }
        }
        timer.start()
    }

    fun releaseChickens() {
        timer.onTick.removeAll()
        timer.stop()
        chickens.forEach {
            if (!it.isDisposed) {
                it.release()
            }
        }
    }

    /**
     * Unlike releaseChickens, this empties the list, so later forEachChicken, peckAt and layout
     * calls do nothing.
     */
    fun disposeChickens() {
        timer.onTick.removeAll()
        timer.stop()
        chickens.forEach {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        chickens.clear()
    }

    fun forEachChicken(action: (ChickenBehavior) -> Unit) {
        chickens.forEach {
            val chickenScript = it.script as ChickenBehavior
            action.invoke(chickenScript)
        }
    }

    /**
     * Only the rooster's load is returned as a task; the other birds load through their own
     * loadAsync callbacks.
     */
    fun createLoadTask(): Task? = rooster.loadAsync()

    fun peckAt(cpIndex: Int) {
        val checkPoint = villageModel.getNav().getNode(cpIndex).getPosition()
        forEachChicken { tryPeck(checkPoint, 100f, cpIndex, it) }
    }

    private fun tryPeck(
        checkPoint: Vector2,
        distance: Float,
        cpIndex: Int,
        chickenScript: ChickenBehavior,
    ) {
        val delta = Vector2(chickenScript.getActor().worldX, chickenScript.getActor().worldZ).minus(checkPoint)
        // Squared distance is compared with the squared radius to avoid a square root. For
        // example, a delta of (60, 80) gives 10000, which equals 100², so that bird still runs.
        val dist = delta.getData()[0] * delta.getData()[0] + delta.getData()[1] * delta.getData()[1]
        if (dist <= distance * distance) {
            chickenScript.runTo(cpIndex)
            // After the run order, a delay task of 20000 to 24999 is added to the bird's script.
            val runTimer = DelayTask(Random.nextInt(20000, 25000))
            chickenScript.add(runTimer)
        }
    }

    private fun spawnChickenScript(
        chicken: SpineActor,
        cpIndex: Int,
    ) {
        // Each call makes a fresh script, which scatters from the checkpoint and then grazes at
        // that same checkpoint.
        val chickenScript = ChickenBehavior()
        chicken.runScript(chickenScript)
        chickenScript.scatter(cpIndex)
        chickenScript.graze(cpIndex)
    }

    /**
     * The nullable cast skips birds whose script has not been set up yet. When paused, birds at
     * their target get a grace timer of 20000 to 27999. While playing, running birds graze at
     * checkpoint 25.
     */
    fun updateFeeding() {
        if (!night) return
        chickens.forEach { chicken ->
            val chickenScript = chicken.script as ChickenBehavior?
            chickenScript?.let {
                if (isPaused()) {
                    if (it.isAtTarget()) {
                        it.setGraceTimer(Random.nextInt(20000, 28000))
                    }
                } else if (it.isRunning()) {
                    it.graze(25)
                }
            }
        }
    }

    fun reset() {
        val rnd = Random.Default
        night = rnd.nextFloat() < .5f || DebugFlags.enabled
        if (night) {
            // One checkpoint from startPoints is shared by the whole flock.
            val cpIndex = startPoints.random(rnd)
            chickens.forEach { chicken ->
                chicken.loadAsync { spawnChickenScript(chicken, cpIndex) }
            }
        }
        // The timer starts by day as well, keeping its state cycle going even with no birds to
        // move.
        startTimer()
    }

    fun layoutChickens(pos: Vector2) {
        // There are five poses, one per bird index, which covers the largest flock of five.
        val chickenPose = arrayOf(
            PeckPose(-20f, -30f, 1, 34),
            PeckPose(20f, 0f, 1, 12),
            PeckPose(-30f, 25f, 2, 12),
            PeckPose(48f, 25f, 2, 12),
            PeckPose(-50f, -35f, 1, 12),
        )
        chickens.forEachIndexed { i, chicken ->
            chicken.loadAsync { placeChicken(i, chickenPose, pos, it) }
        }
    }

    private fun placeChicken(
        i: Int,
        chickenPose: Array<PeckPose>,
        pos: Vector2,
        chicken: SpineActor,
    ) {
        chicken.setVisible(true)
        val isRooster = i == 0
        val pose = chickenPose[i]
        chicken.setAnimationFrameName(
            when {
                isRooster -> "idle/crou"
                else -> "peck/default"
            }, pose.frame
        )
        chicken.direction = pose.direction
        // The chickens stand at pos plus the offsets, so repeated layout calls do not move the
        // chickens further.
        chicken.worldX = (pos.getData()[0] + pose.offsetX)
        chicken.worldZ = (pos.getData()[1] + pose.offsetY)
    }

    companion object {
    }
}
