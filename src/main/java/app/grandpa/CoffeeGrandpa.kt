package app.grandpa

class CoffeeGrandpa : CoffeeBreakActor("grandpa_coffee") {
    /**
     * Each entry pairs a weight with an animation name; the weights here add up to 1.1
     * (0.5 + 0.5 + 0.1).
     */
    override val idleAnimations: Array<Pair<Float, String>> get() {
        val idleWeight = 0.5f
        val idle2Weight = 0.5f
        val sniffWeight = 0.1f
        return arrayOf(
            idleWeight to "coffee/idle",
            idle2Weight to "coffee/idle2",
            sniffWeight to "coffee/idle_sniff"
        )
    }

    companion object
}
