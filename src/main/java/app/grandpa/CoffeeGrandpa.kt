package app.grandpa

class CoffeeGrandpa : CoffeeBreakActor("grandpa_coffee") {
    /**
     * Each entry pairs a share of the route with an animation name; the shares here add up to 1.1
     * (0.5 + 0.5 + 0.1).
     */
    override val routeParts: Array<Pair<Float, String>> get() {
        val coffeeDuration = 0.5f
        val idleDuration = 0.5f
        val sniffDuration = 0.1f
        return arrayOf(
            coffeeDuration to "coffee/idle",
            idleDuration to "coffee/idle2",
            sniffDuration to "coffee/idle_sniff"
        )
    }

    companion object
}
