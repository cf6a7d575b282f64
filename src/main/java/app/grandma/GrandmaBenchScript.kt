package app.grandma

import animation.transition.IdleTask

/**
 * Grandma on the bench: she sits down with what she carries (unless flag 1 says she sits already),
 * idles there, and after a while gets up. Pair scenes that take her (petting, the Mona Lisa) play
 * their clips with Anim.
 */
class GrandmaBenchScript : MilkCarrierActor("grandma_bench") {
    private var idleCount = 0

    init {
        setRepeating(true)
    }

    override fun onActivate() {
        stopActor()
        setDirection(1)
        if (!hasFlag(1)) {
            add(BenchAction())
        }
    }

    override fun think() {
        add(Anim("bench/default"))
        idleCount++
        if (idleCount > MAX_IDLE_LOOPS) {
            add(Anim("bench/end"))
            beginScript()
        }
    }

    /**
     * Plays the animation once on track 0 and waits for it.
     */
    open inner class Anim(name: String) : IdleTask(name)

    /**
     * Grandma sits down on the bench, still carrying her things.
     */
    inner class BenchAction : Anim("bench/start")

    companion object {
        private const val MAX_IDLE_LOOPS = 10
    }
}
