package village.butterfly

import util.DebugFlags
import kotlin.random.Random
import landscape.LandscapePart
import scripted.InsectRules
import app.time.TimeUtil
import util.RandomUtil
import village.butterfly.Butterfly.ButterflyType

/**
 * Spawns and pools butterfly actors on a landscape. A tick handler counts down a random timer of
 * up to two minutes. When the timer runs out, it picks a type from the insect rules, time of day,
 * wind and nature, then starts a ButterflyWander on a pooled actor. The timer is only armed in
 * onAttach, and only when insects may show and no debug flag blocks actors. The script's exit
 * returns the actor through releaseActor.
 */
class ButterflyPart: LandscapePart() {
    // actors at indices below activeCount are in use, the rest are free for reuse
    private val pool = ArrayList<Butterfly>()
    /**
     * While this flag is set, releaseActor returns early, so no release during dispose changes the
     * list being looped over.
     */
    private var disposing = false
    private var activeCount = 0
    private var spawnTimerMs = 0L

    override fun dispose() {
        host.renderer.ticker.onTick.remove(::tick)
        disposing = true
        for (actor in pool) {
            actor.dispose()
        }
        pool.clear()
        disposing = false
    }

    fun canSpawnButterfly(): Boolean {
        return InsectRules.canShowButterflies(landscapeActor)
    }

    private fun canShowInsects(): Boolean {
        return InsectRules.canShowInsects(landscapeActor)
    }

    private fun canSpawnFirefly(): Boolean {
        // Fireflies use the same conditions as moths.
        return canSpawnMoth()
    }

    private fun canSpawnMoth(): Boolean {
        // The day window covers hours 7 through 22. During that window, wind above 4.0 blocks
        // moths and fireflies.
        val localTime = landscapeActor.moment.localTime()
        val isDay = TimeUtil.hourOf(localTime) < 23L && TimeUtil.hourOf(localTime) > 6L
        if ((landscapeActor.context().weather().wind.speed > 4.0) && isDay) return false
        return landscapeActor.nature().hasInsects()
    }

    private fun resetTimer() {
        // Picks 0 to 2 minutes, converted to ms. For example, 0.5 gives 30000.
        val minutes = Random.nextFloat() * 2
        spawnTimerMs = (minutes * 60000).toLong()
    }

    private fun tick(dt: Long) {
        // Zero means the timer is disarmed, so no spawning happens unless onAttach armed it.
        if (spawnTimerMs == 0L) return
        spawnTimerMs -= dt
        if (spawnTimerMs > 0) return
        spawnTimerMs = 0L
        resetTimer()
        val butterflyType: ButterflyType
        // Butterflies take priority. Moths and fireflies are only picked from when butterflies are
        // not allowed, and the tick skips spawning if neither is allowed.
        if (canSpawnButterfly()) {
            butterflyType = ButterflyType.BUTTERFLY
        }
        else {
            val typeList = ArrayList<ButterflyType>()
            if (canSpawnMoth()) typeList.add(ButterflyType.MOTH)
            if (canSpawnFirefly()) typeList.add(ButterflyType.FIREFLY)
            if (typeList.isEmpty()) return
            butterflyType = RandomUtil.pick(typeList)
        }
        obtainActor(butterflyType).runScript(ButterflyWander())
    }

    /**
     * Keeps the pool order where in-use actors come before free ones. The released actor is moved
     * to the end and activeCount goes down.
     */
    fun releaseActor(actor: Butterfly) {
        check(!pool.isEmpty())
        if (disposing) return
        // move the released actor behind the ones in use
        pool.remove(actor)
        pool.add(actor)
        actor.parent?.removeChild(actor)
        activeCount--
    }

    /**
     * Reuses the first free pooled actor if there is one. Otherwise it creates a new actor with
     * the "white" skin and appends it, so every pooled actor counts as in use. Setting the type
     * also updates the scale before the actor is added to the container.
     */
    fun obtainActor(type: ButterflyType): Butterfly {
        val actor: Butterfly
        if (activeCount < pool.size) {
            actor = pool[activeCount++]
        }
        else {
            actor = Butterfly(this)
            actor.spine.skeleton.setSkin("white")
            pool.add(actor)
            activeCount = pool.size
        }
        actor.type = type
        container.addChild(actor)
        return actor
    }

    override fun onAttach() {
        if (!DebugFlags.noActors.value && !DebugFlags.isTest && !DebugFlags.isScreenshot) {
            if (canShowInsects()) {
                resetTimer()
            }
        }
        host.renderer.ticker.onTick.add(::tick)
    }

    companion object
}
