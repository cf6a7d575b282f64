package village.cat

import app.script.ScriptSpineActor
import geom.Vector2

/**
 * The cat's spot by the fisher's tree: where the cat of the script sits when the target is made,
 * so that it can walk back there after running off.
 */
class TargetCatTree(script: CatActorBase) {
    /**
     * Read once, when the target is made: later moves of the cat leave the spot where it was.
     */
    private val spot = Vector2(script.actor.worldX, script.actor.worldZ)

    /**
     * The spot on the ground (world x, z) the script's cat goes back to.
     */
    fun resolve(script: ScriptSpineActor): Vector2 = spot.copy()
}
