package app.script

import scene.LandscapeContainer

/**
 * When the landscape's bugs fly: where its nature has insects about (not in winter), and, for a bug
 * to be added to the view, while the landscape plays.
 */
object SpawnRules {
    fun isAllowed(landscape: LandscapeContainer): Boolean = landscape.nature().hasInsects()

    /**
     * Play is checked first, so a landscape that is not playing never queries its nature.
     */
    fun isActive(landscape: LandscapeContainer): Boolean = landscape.isPlay && isAllowed(landscape)
}
