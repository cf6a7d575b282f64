/*
 * Sets up a minimal grandpa activity that queues no thinking work. On init it builds a hidden
 * "firewood" Spine actor and loads it asynchronously, attaching it only if the landscape still
 * exists. On start it spawns grandpa at node 1 and idles.
 */
package app.grandpa

import animation.transition.IdleAction
import app.scene.MoodModel
import spine.actor.SpineActor

class TestbedScene(mood: MoodModel) : GrandpaActivity("grandpa_testbed") {
    private var depth = 1

    override fun onThinkStart() {
    }

    override fun onInit() {
        super.onInit()
        val firewood = SpineActor(landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setAssetName("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setDefaultAnim("animation")
        firewood.setScale(1f)
        // The load can finish after the landscape is disposed, so attachToScene checks before
        // adding the actor.
        firewood.loadAsync { actor ->
            attachToScene(firewood, actor)
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
    }

    override fun onStart() {
        spawn(1)
        add(IdleAction())
    }

    // adds the loaded actor unless the stage is already disposed
    private fun attachToScene(actor: SpineActor, loaded: SpineActor) {
        if (!landscape.isDisposed()) {
            actorContainer.addChild(actor)
        }
    }
}
