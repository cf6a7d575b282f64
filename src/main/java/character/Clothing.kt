package character

/**
 * What a character wears.
 */
object Clothing {

    /**
     * What grandpa wears on his head: nothing, a sports headband or a winter hat.
     */
    enum class HeadwearType {
        NAKED,
        HEADBAND,
        WINTER_HAT,
    }
}
