package app.grandpa

import app.scene.SceneMood
import spine.actor.SpineActor

class TestbedScene(mood: SceneMood) : GrandpaActivity("grandpa_testbed") {
    private var depth = 1

    init {
        setSpawnPoint(1)
        setTestMode(true)
    }

    override fun planActions() {
    }

    override fun createSceneObjects() {
        super.createSceneObjects()
        val firewood = SpineActor(getSpineContext())
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setAssetName("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonFiles(arrayOf("firewood.skel"))
        firewood.setTurnAnim("animation")
        firewood.setScale(1f)
        firewood.loadAsync { actor ->
            attachToScene(firewood, actor)
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
    }

    override fun startScene() {
        startIdle()
    }

    // adds the loaded actor unless the stage is already disposed
    private fun attachToScene(actor: SpineActor, loaded: SpineActor) {
        if (!getStage().isDisposed) {
            getStage().getLayer().addChild(actor)
        }
    }
}
