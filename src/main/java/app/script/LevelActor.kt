package app.script

import level.LevelInfo

/**
 * A target that a level actor stands for; LevelActorBase adds the script it runs there.
 */
abstract class LevelActor : Target {
    constructor() : super()

    constructor(x: Float, levelId: LevelInfo.LevelId) : super(x, levelId)
}
