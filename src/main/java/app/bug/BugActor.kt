/*
 * Spine-animated bug actor taken from a BugSpawner's pool. Its asset, skeleton, scale and looping
 * default animation are set once at construction. release hands it back to that same spawner.
 */
package app.bug

import spine.actor.SpineActor

class BugActor(private val spawner: BugSpawner) : SpineActor(spawner.stage) {
    private var species: Species = Species.MELOLONTHA

    enum class Species {
        MELOLONTHA
    }

    init {
        name = "bug"
        isInteractive = false
        setAssetName("bug")
        setAtlasName(assetName)
        setSkeletonFiles(arrayOf("bug.skel"))
        scale = 0.05f

        setDefaultAnim("fly_loop")

    }

    override fun makeVisible() {
        isVisible = true
    }

    /**
     * The spawner moves this actor behind the ones still in use and detaches it from its parent.
     */
    override fun release() {
        spawner.release(this)
    }

    fun setSpecies(value: Species) {
        if (species == value) return
        species = value
        scale = 0.05f

    }

    companion object {
    }
}
