/*
 * Base for level-bound targets: it fixes levelId at construction and appends that level's string
 * id to the inherited description.
 */
package app.animal

import app.script.LevelActorBase
import app.walk.WalkLevel

abstract class TargetAnimalScript(levelId: WalkLevel.LevelId) : LevelActorBase() {

  init {
    this.levelId = levelId
  }

  override fun toString(): String {
    return super.toString() + ", TargetScriptAnimal(level=" + levelId.getStringId() + ")"
  }

}
