package app.grandpa

import animation.transition.DelayAction
import animation.transition.EndAction
import animation.transition.SetModeCommand
import geom.Vector2
import util.DirectionMath
import random.RandomPicker
import kotlin.random.Random

class GrandpaPigPursuit : GrandpaActivity("grandpa_pig_pursuit") {
    /**
     * The route is picked once, on first access, from either the sleep or the cat indices by a
     * random coin flip.
     */
    private val routeLazy = lazy {
        val sleepRoute = getRandomSource().nextBoolean()
        val arena = getArena()
        if (sleepRoute) arena.getSleepIndices() else arena.getCatIndices()
    }
    private var nextSoundTime = 0f

    private val soundPicker = RandomPicker(2)

    private val route: List<Int> get() = routeLazy.value

    override fun think() {
        add(EndAction())
    }

    override fun onStart() {
        getPig().loadAsync { _ -> getPig().spine.setAnimation(0, "run", true) }
    }

    override fun onDispose() {
        getPig().detach()
    }

    override fun onActivate() {
        setSpot(route.first())

        // Vertical offset of -30 is added to the ground height on every alignment pass below.
        offset.data[1] = -30f

        moveToSpot()

        add(SetModeCommand("run"))

        grandpa.setRunSpeed(10f)

        // Сколько раз выровняем по линии местности
        val linesCount = 5
        // Maps 0 or 1 to -1 or +1: +1 starts at the left screen edge, -1 at the right edge.
        val direction = getRandomSource().nextInt(2).times(2).minus(1)
        val position: Vector2
        if (direction > 0) {
            position = Vector2(0f, 0f)
        } else {
            val boundaryRight = landscapeView.getScreenWidth()
            position = Vector2(boundaryRight, 0f)
        }

        // The depth is snapped to the spot's ground line (its nav node's z) and the screen x set
        // there; the snap is repeated five times.
        repeat(linesCount) {
            val nodePos = nav.getNode(spot).position
            getActor().worldZ = nodePos.data[1] + offset.data[1]
            getActor().screenX = actorContainer.globalToLocal(position).data[0]
        }
        // Moves the actor 240 units off screen against the walk direction so it runs in from
        // outside the view.
        getActor().worldX -= direction * 240f

        setDirection(DirectionMath.direction(direction))

        // The walk heads for the route's last node when running right and its first when running left.
        add(DelayAction(if (direction > 0) route.last() else route.first()))
    }

    override fun update(time: Long) {
        if (elapsedSeconds > nextSoundTime) {
            // soundPicker.pick(5) is offset by one so sound files are numbered pig1 to pig5.
            val soundIndex = soundPicker.pick(5) + 1
            soundHelper.loadSound("pig" + soundIndex + ".ogg")
            // The next sound comes 1 to 3 time units later, since nextInt excludes the upper
            // bound.
            nextSoundTime = elapsedSeconds + Random.nextInt(1, 4)
        }

        getPig().setVisible(true)
        getPig().setDirection(getActor().getDirection())
        getPig().setWorldPosition(getActor().getWorldPosition())

        // The pig is kept 200 units ahead or behind the actor depending on the walk
        // direction.
        if (getDirection() == 2) {
            getPig().worldX += 200f
        } else {
            getPig().worldX -= 200f
        }
    }

    private var spot = 0
    private val offset = Vector2(0f, 0f)

    private fun setSpot(node: Int) {
        spot = node
    }

    /**
     * Puts grandpa at the spot's nav node, moved by the offset.
     */
    private fun moveToSpot() {
        spawn(spot, offset.data[0], offset.data[1])
    }

    companion object
}
