package app.grandpa

import animation.transition.DelayAction
import animation.transition.EndAction
import color.ColorTransform
import geom.Vector2
import kotlin.random.Random

class GrandpaPigSledding : GrandpaActivity("grandpa_pig_sledding") {
    private val animationNames: Array<String> = arrayOf("sled/walk")
    private val startSlots = arrayOf(24, 22)

    override fun isSeasonSuitable(): Boolean {
        // только зимой
        return !getWeather().isRaining() && getSeason() == "winter"
    }

    override fun planActions() {
        add(EndAction())
    }

    override fun onStart() {
        super.onStart()
        getCompanion().whenLoaded { _ ->
            if (getArena().disposed) return@whenLoaded

            getArena().getContent().addChild(getCompanion())
            val slot = getCompanion().getSpineObject()
            slot.setPlaying(true)
            // The first call replaces the track and the next calls queue, giving three idle plays,
            // a wave, then a looping idle.
            for (i in 0..<3) {
                slot.setAnimation(0, "sled/idle", false, i > 0)
            }
            slot.setAnimation(0, "sled/wave", false, true)
            slot.setAnimation(0, "sled/idle", true, true)
        }
    }

    override fun getAnimationName(progress: Float, flipXY: Boolean): String {
        return animationNames[0]
    }

    override fun onDispose() {
        getCompanion().detach()
        getMainActor().removeSkeletonFromSlot("pig")
    }

    override fun configure() {
        // The spot is the first free one in this preference order.
        val slots = getArena().getSpots().pickFree(listOf(24, 5, 0, 23, 1, 21, 22))
        setSpot(slots)

        getMover().setAnimationSpeedProvider { name, _ ->
            if (name == animationNames[0]) getMover().getSpeed() else Float.NaN
        }

        moveToSpot()

        val startType = getRandomizer().nextInt(2)
        val position: Vector2
        if (startType == 0) {
            position = Vector2(0f, 0f)
            // Ground projection is repeated five times so height and screen X settle together.
            for (i in 0..<5) {
                val np = getGround().project(Vector2(getActor().getWorldX(), getActor().getWorldZ()))
                getActor().worldZ = np.data[1]
                getActor().screenX = getLayer().globalToLocal(position).data[0]
            }
            val da = DelayAction(startSlots.last(), Vector2(100f, 0f), true)
            // A left start shifts 35 units further left and walks right; the right start mirrors
            // this.
            getActor().worldX -= 35f
            setWalkDirection(2)
            add(da)
        } else if (startType == 1) {
            val boundaryRight = getStage().getViewport().rect.getRight()
            position = Vector2(boundaryRight, 0f)
            for (i in 0..<5) {
                val np = getGround().project(Vector2(getActor().getWorldX(), getActor().getWorldZ()))
                getActor().worldZ = np.data[1]
                getActor().screenX = getLayer().globalToLocal(position).data[0]
            }
            val da = DelayAction(startSlots.first(), Vector2(-100f, 0f), true)
            getActor().worldX += 35f
            setWalkDirection(1)
            add(da)
        } else {
            // nextInt(2) only yields 0 or 1, so this branch is never reached.
            throw Exception("Unknown start type: $startType")
        }

        // Randomly mirrors the attached sled horizontally.
        val direction = if (Random.nextFloat() < 0.5f) 1f else -1f
        getMainActor().attachSkeleton("sled", "sled", 1f, direction, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")

        getSpine().setSlotColorTransform("wite", ColorTransform.create(1f))
        getSpine().setUseCulling(false)
    }

    companion object
}
