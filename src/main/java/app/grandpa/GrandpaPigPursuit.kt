package app.grandpa

import animation.transition.DelayAction
import animation.transition.FinishAction
import animation.transition.SetModeCommand
import geom.Vector2
import util.DirectionMath
import util.ShuffledRandom
import kotlin.random.Random

class GrandpaPigPursuit : GrandpaActivity("grandpa_pig_pursuit") {
    /**
     * The pig list is picked once, on first access, from either the sleep or the cat indices by a
     * random coin flip.
     */
    private val pigsLazy = lazy {
        val isSleeping = getRandomizer().nextBoolean()
        val arena = getArena()
        if (isSleeping) arena.getSleepIndices() else arena.getCatIndices()
    }
    private var nextSoundTime = 0f

    private val random = ShuffledRandom(2)

    private val pigs: List<Int> get() = pigsLazy.value

    override fun planActions() {
        add(FinishAction())
    }

    override fun onStart() {
        getCompanion().whenLoaded { _ -> getCompanion().getSpineObject().setAnimation(0, "run", true) }
    }

    override fun onDispose() {
        getCompanion().detach()
    }

    override fun configure() {
        setSpot(getArena().getSpots().pickFree(pigs))

        // Vertical offset of -30 is added to the ground height on every alignment pass below.
        getOffset().data[1] = -30f

        moveToSpot()

        add(SetModeCommand("run"))

        getGrandpaActor().setRunSpeed(10f)

        // Сколько раз выровняем по линии местности
        val linesCount = 5
        // Maps 0 or 1 to -1 or +1: +1 starts at the left screen edge, -1 at the right edge.
        val direction = getRandomizer().nextInt(2).times(2).minus(1)
        val position: Vector2
        if (direction > 0) {
            position = Vector2(0f, 0f)
        } else {
            val boundaryRight = getStage().getViewport().rect.getRight()
            position = Vector2(boundaryRight, 0f)
        }

        // Projecting onto the ground changes the position the next projection uses, so the snap is
        // repeated five times to settle.
        repeat(linesCount) {
            val np = getGround().project(getActor().getWorldPositionXZ())
            getActor().worldZ = np.data[1] + getOffset().data[1]
            getActor().screenX = getLayer().globalToLocal(position).data[0]
        }
        // Moves the actor 240 units off screen against the walk direction so it runs in from
        // outside the view.
        getActor().worldX -= direction * 240f

        setWalkDirection(DirectionMath.direction(direction))

        // The delay reads the last pig when running right and the first when running left.
        add(DelayAction(if (direction > 0) pigs.last() else pigs.first()))
    }

    override fun update(time: Long) {
        if (getScriptTime() > nextSoundTime) {
            // random.next(5) is offset by one so sound files are numbered pig1 to pig5.
            val i = random.next(5) + 1
            getSoundPlayer().play("pig" + i + ".ogg")
            // The next sound comes 1 to 3 time units later, since nextInt excludes the upper
            // bound.
            nextSoundTime = getScriptTime() + Random.nextInt(1, 4)
        }

        getCompanion().setVisible(true)
        getCompanion().setDirection(getActor().getDirection())
        getCompanion().setWorldPosition(getActor().getWorldPosition())

        // The companion is kept 200 units ahead or behind the actor depending on the walk
        // direction.
        if (getWalkDirection() == 2) {
            getCompanion().worldX += 200f
        } else {
            getCompanion().worldX -= 200f
        }
    }

    companion object
}
