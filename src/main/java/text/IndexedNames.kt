package text

/**
 * Names that end in a number, such as sound and animation names.
 */
object IndexedNames {
    /**
     * The index with at least two digits: 2 gives "02", 12 gives "12".
     */
    @JvmStatic
    fun format(index: Int): String = index.toString().padStart(2, '0')

    /**
     * count names made of prefix and a number counting up from start: ("idle_", 3, 1) gives
     * "idle_1", "idle_2", "idle_3".
     */
    fun generate(prefix: String, count: Int, start: Int): Array<String> =
        Array(count) { prefix + (start + it) }

    /**
     * The hash a display object keeps for its name, to find a child by name.
     */
    fun hash(name: String): Int = name.hashCode()
}
