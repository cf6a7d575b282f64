package yo.lib.mp.model.landscape

/**
 * The landscape infos the app knows, by id.
 */
object LandscapeInfoCollection {
    private val infos = HashMap<String, LandscapeInfo>()

    /**
     * Registers the info under its id; an info put again under the same id replaces the one
     * before, so a repeated NativeLandscapeInfos.load() leaves the infos of the last call.
     */
    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }

    @JvmStatic
    fun getOrNull(id: String): LandscapeInfo? = infos[id]

    /**
     * The info whose id ends in the given last part, as "seaside".
     */
    fun findByShortId(shortId: String): LandscapeInfo? = infos.values.firstOrNull { it.id.substringAfterLast('.') == shortId }
}
