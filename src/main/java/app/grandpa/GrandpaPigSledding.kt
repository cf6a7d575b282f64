/*
 * Runs grandpa's winter sled ride with the pig. canStart allows it only in winter when it is not
 * raining. onStart loads the pig in the background and queues the pig's sled clips once loading
 * ends. onActivate places grandpa at a screen edge, near node 24's ground line. It also queues the
 * sled walk, attaches the sled and sets his speed, and think then just ends the script.
 */
package app.grandpa

import animation.transition.DelayAction
import animation.transition.EndAction
import color.createColorTransform
import geom.Vector2
import kotlin.random.Random

class GrandpaPigSledding : GrandpaActivity("grandpa_pig_sledding") {
    private val animationNames: Array<String> = arrayOf("sled/walk")
    /**
     * startType 0 walks toward slot 22 heading right; startType 1 walks toward slot 24 heading
     * left.
     */
    private val startSlots = arrayOf(24, 22)

    override fun canStart(): Boolean {
        // только зимой
        return !context.state.weather.isRaining && context.state.season.getId() == "winter"
    }

    override fun think() {
        add(EndAction())
    }

    override fun onStart() {
        super.onStart()
        getPig().loadAsync { _ ->
            if (getArena().isDisposed()) return@loadAsync

            getArena().getContainer().addChild(getPig())
            val pigSpine = getPig().spine
            pigSpine.setPlaying(true)
            // Queues idle three times, with the fourth argument false only for i = 0, then a wave,
            // then an idle that loops.
            for (i in 0..<3) {
                pigSpine.setAnimation(0, "sled/idle", false, i > 0)
            }
            pigSpine.setAnimation(0, "sled/wave", false, true)
            pigSpine.setAnimation(0, "sled/idle", true, true)
        }
    }

    /**
     * Every angle and facing gives the one sled walk clip.
     */
    override fun getAnimationName(angleDeg: Float, forward: Boolean): String {
        return animationNames[0]
    }

    override fun onDispose() {
        getPig().detach()
        getActor().removeSkeletonFromSlot("pig")
    }

    override fun onActivate() {
        // The spot is the first one in this preference order (no spot is ever taken).
        val node = listOf(24, 5, 0, 23, 1, 21, 22).first()
        setSpot(node)

        // The sled walk goes at the scene's walk speed, a part of grandpa's walk.
        getActor().setSpeedConfig { name, _ ->
            if (name == animationNames[0]) getSpeed() * getActor().walkSpeed else Float.NaN
        }

        moveToSpot()

        // Case 0 starts from the left edge (x 0), moves 35 units further left and faces 2. Case 1
        // starts from the right screen edge, moves 35 units right and faces 1.
        val startType = getRandomSource().nextInt(2)
        val position: Vector2
        if (startType == 0) {
            position = Vector2(0f, 0f)
            // The depth is snapped to the spot's ground line (its nav node's z) with the screen X,
            // five times over.
            for (i in 0..<5) {
                val nodePos = nav.getNode(spot).position
                getActor().worldZ = nodePos.data[1]
                getActor().screenX = actorContainer.globalToLocal(position).data[0]
            }
            val walk = DelayAction(startSlots.last(), Vector2(100, 0), true)
            getActor().worldX -= 35f
            setDirection(2)
            add(walk)
        } else if (startType == 1) {
            val boundaryRight = landscapeView.getScreenWidth()
            position = Vector2(boundaryRight, 0f)
            // Same ground-line snap as the left start, at the right edge.
            for (i in 0..<5) {
                val nodePos = nav.getNode(spot).position
                getActor().worldZ = nodePos.data[1]
                getActor().screenX = actorContainer.globalToLocal(position).data[0]
            }
            val walk = DelayAction(startSlots.first(), Vector2(-100, 0), true)
            getActor().worldX += 35f
            setDirection(1)
            add(walk)
        } else {
            throw Exception("Unknown start type: $startType")
        }

        // A coin flip gives 1f or -1f, passed to the sled attachment right after its 1f argument.
        val direction = if (Random.nextFloat() < 0.5f) 1f else -1f
        getActor().registerSlotAttachment("sled", "sled", 1f, direction, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")

        getSpineObject().setSlotColorTransform("wite", createColorTransform(1f))
        getSpineObject().setUseCulling(false)
    }

    /**
     * The nav node grandpa spawns at; onActivate sets it before moveToSpot reads it.
     */
    private var spot = 0

    private fun setSpot(node: Int) {
        spot = node
    }

    /**
     * Puts grandpa at the spot's nav node.
     */
    private fun moveToSpot() {
        spawn(spot)
    }

    companion object
}
