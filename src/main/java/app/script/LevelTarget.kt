package app.script

import level.LevelInfo

/**
 * A target, at an x on a walk level or elsewhere; SceneTarget adds the script its actor runs there.
 */
abstract class LevelTarget : Target {
    constructor() : super()

    constructor(x: Float, levelId: LevelInfo.LevelId) : super(x, levelId)
}
