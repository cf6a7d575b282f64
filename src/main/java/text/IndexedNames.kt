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
}
