/*
 * Stages seasonal village scenes. playShot waits for a scene task from the arena to finish, then
 * builds a fixed still for "village_summer" or "village_new_year", and calls onFinished after
 * that. playSeason starts behaviour scripts on the characters for summer, winter or autumn, then
 * sets the weather effect parameters. Most per-character work sits in loadAsync callbacks, so it
 * runs whenever each actor invokes its callback, not in source order. landscape and nav are read
 * from the arena on every access.
 */
package app.script

import spine.actor.SpineActor
import village.cat.TreeCatScript as CatAutumnScene
import village.cat.RoofCatScript as CatQuestScene
import config.GameConfig
import app.village.cow.CowGraze
import app.village.cow.CowWander
import app.dog.IdleDigScene
import app.dog.RunScene
import app.dog.SitIdleScene
import geom.Vector2
import app.grandma.GrandmaBenchScript
import app.grandpa.FishingScene
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaWorkoutScene
import app.grandpa.IceSkatingScene
import graphics.ColorTint
import app.hero.HorseWanderScene
import app.nav.MovePath
import rs.core.task.DelayTask
import kotlin.random.Random

class SeasonalSceneController(private val arena: VillageArena) {
    val landscape: VillageLandscape get() = arena.getLandscape() as VillageLandscape
    val nav: MovePath get() = arena.getNav()

    /**
     * For any other shotId nothing is staged, but onFinished is still invoked once the task
     * finishes.
     */
    fun playShot(shotId: String, onFinished: () -> Unit) {
        arena.createSceneTask().setOnFinishCallbackFun { task ->
            when (shotId) {
                "village_summer" -> setupSummerHoliday()
                "village_new_year" -> setupNewYear()
            }
            onFinished.invoke()
        }
    }

    fun playSeason(season: String) {
        when (season) {
            "summer" -> setupSummerCallbacks()
            "winter" -> setupWinterCallbacks()
            "autumn" -> setupAutumnCallbacks()
        }
        // This runs for every season string, including unknown ones, because it comes after the
        // switch. Only "autumn" sets the autumn flag; the other three values are fixed.
        val weatherParams = landscape.weather().effects().params()
        weatherParams.setAutumn(season == "autumn")
        weatherParams.setDensity(0.16f)
        weatherParams.setSpeed(250f)
        weatherParams.setAmplitude(0.5f)
    }

    private fun setupSummerHoliday() {
        arena.getStorkController().reset()
        arena.getChickenFlock().layoutChickens(Vector2(300f, arena.walkLevels.bounds().bottom() + 200f))
        val grandpaActor = arena.grandpa
        grandpaActor.show()
        grandpaActor.setBaseAnim("holiday")
        grandpaActor.setWorldX(40f)
        grandpaActor.setWorldZ(arena.walkLevels.ground().bottom() + 100f)
        grandpaActor.setDirection(1)
        // Each actor is shown and held on a named animation at a given number, so the scene reads
        // as a posed still rather than running scripts.
        grandpaActor.setAnimationFrameName("mushrooms/pluck_fun", 85)
        val grandmaActor = arena.grandma
        grandmaActor.show()
        val benchPos = nav.getNode(34).getPosition()
        // Grandma sits at bench node 34 shifted by her bench offset. For example, node (500, 300)
        // with offset 20 puts her at x 520 and z 365.
        var grandmaX = benchPos.data[0] + arena.benchController.getOffset(grandmaActor)
        grandmaActor.setWorldX(grandmaX)
        grandmaActor.setWorldZ(benchPos.data[1] + 65f)
        grandmaActor.setDirection(1)
        grandmaActor.setAnimationFrameName("bench/knitting/default", 100)
        val dogActor = arena.dog
        dogActor.show()
        dogActor.setWorldX(-270f)
        dogActor.setWorldZ(arena.walkLevels.ground().bottom() + 200f)
        dogActor.setDirection(2)
        dogActor.setAnimationFrameName("pose_change/rest_to_sit", 0)
        val catActor = arena.cat
        catActor.show()
        catActor.setWorldPositionXZ(Vector2(-135f, arena.walkLevels.bounds().bottom()))
        catActor.setAnimationFrameName("scene/on_roof/fail_idle", 10)
        val cowActor = arena.cow
        cowActor.show()
        cowActor.setWorldX(-700f)
        cowActor.setWorldZ(arena.walkLevels.extent().bottom() + 150f)
        cowActor.setScale(0.08f)
        cowActor.setDirection(2)
        // The cow takes the first eat track, so an empty track list would throw here.
        cowActor.setAnimationFrameName(CowGraze.getEatTracks()[0], 0)
    }

    private fun setupSummerCallbacks() {
        arena.grandpa.loadAsync {
            arena.grandpa.skinOverride = "naked_flowers"
            val script = FishingScene().apply {
                setPriority(1)
                catchType = "goldenFish"
            }
            arena.grandpa.runScript(script)
        }
        arena.grandma.loadAsync {
            val script = GrandmaBenchScript().apply {
                setPriority(1)
            }
            arena.grandma.loadAsync {
                arena.grandma.playScript(script)
            }
        }
        arena.dog.loadAsync {
            // The dog sits 180 left of and 10 below node 18; for example, node (400, 200) gives
            // (220, 190).
            val pos = arena.getNav().getNode(18).getPosition()
            it.setWorldX(pos.data[0] - 180f)
            it.setWorldZ(pos.data[1] - 10f)
            it.setVisible(true)
            it.setDirection(2)
            val script = SitIdleScene()
            arena.dog.runScript(script)
        }
        arena.cow.loadAsync {
            arena.cow.placeAtStart()
            val script = CowWander().apply {
                grazeTrackName = "far_graze"
            }
            arena.cow.runScript(script)
        }
    }

    private fun setupWinterCallbacks() {
        arena.grandpa.loadAsync {
            val script = GrandpaSki().apply {
                setPriority(1)
                mode = "run_through"
            }
            // The delay is started inside grandpa's load callback, just before the ski script.
            // When the 2700 delay ends, the jump-pending skating script is run on him.
            DelayTask(2700L).apply {
                setOnFinishCallbackFun { task ->
                    val jumpScript = IceSkatingScene().apply {
                        setPriority(1)
                        setPendingAnim("jump")
                    }
                    arena.grandpa.runScript(jumpScript)
                }
                start()
            }
            val grandpa = arena.grandpa
            grandpa.runScript(script)
        }
        arena.grandma.loadAsync {
            // Random.nextInt(3) picks bench script 0, 1 or 2.
            arena.grandma.playBenchScript(Random.nextInt(3))
        }
        arena.dog.loadAsync {
            val script = RunScene(0L)
            arena.dog.runScript(script)
        }
        arena.cat.loadAsync {
            val script = CatQuestScene()
            arena.cat.runScript(script)
        }
        arena.horse.loadAsync {
            val script = HorseWanderScene().apply {
                setHorseName("far_walk")
            }
            arena.horse.runScript(script)
        }
    }

    private fun setupAutumnCallbacks() {
        arena.grandpa.loadAsync {
            arena.grandpa.moodModel
            val script = GrandpaWorkoutScene(1).apply {
                setPriority(1)
                season = "autumn"
            }
            arena.grandpa.runScript(script)
        }
        arena.cat.loadAsync {
            val script = CatAutumnScene()
            arena.cat.runScript(script)
        }
        arena.dog.loadAsync {
            val script = IdleDigScene()
            arena.dog.runScript(script)
        }
    }

    private fun setupNewYear() {
        // Sets a global flag in GameConfig before the scene is staged.
        GameConfig.sceneMode = true
        // The snowman must exist, or error() throws. It is only added to the registry when it has
        // no parent yet.
        val spineItem = arena.snowmanSpine ?: error("Required value was null.")
        if (spineItem.parent == null) {
            arena.getSpineRegistry().add(arena.snowmanSpine)
        }
        landscape.getContext().state.dayPhase.setValue(0.25)
        landscape.getContext().tint.setValue(0x6C798A)
        val camera = landscape.stage().camera()
        // The camera target is 68% across the camera width and 100 stage-scaled units below its
        // height. For example, width 1000, height 800 and scale 2 give (680, 600). Zoom is set
        // before applyChanges and refresh.
        camera.target = Vector2(camera.width() * 0.68f, camera.height() - 100f * landscape.stage().scale())
        camera.zoom = 60f
        camera.applyChanges()
        camera.refresh()
        arena.tree.setVisible(false)
        val snowman = spineItem
        snowman.setPlaying(false)
        // The snowman's parent must be a non-null SpineActor; it is turned, moved 40 to the right,
        // and excluded from auto-culling.
        with(snowman.parent as SpineActor? ?: error("Required value was null.")) {
            setDirection(2)
            x += 40f
            y += 0f
            autoCull = false
        }
        // Each color tint follows the same steps: request a transform, tint it, then set it back
        // on the spine object.
        val colorTransform = spineItem.requestColorTransform()
        ColorTint.applyTint(colorTransform, 0x8085A3, 1f)
        spineItem.setColorTransform(colorTransform)
        val viewport = landscape.viewport()
        viewport.setLeftBound(550f)
        viewport.setRightBound(690f)
        val items = landscape.itemList()
        // Every item is made active and hidden, then only items 0, 2 and 3 are shown. This needs
        // at least four items, or the indexing throws.
        items.items().forEach {
            val state = it.state
            state.active = true
            state.setVisible(false)
        }
        items.items()[0].state.setVisible(true)
        items.items()[2].state.setVisible(true)
        items.items()[3].state.setVisible(true)
        landscape.motion().setSpeed(60f)
        // A copy, so that the shared path node keeps its position
        val pos = nav.getNode(0).getPosition().let { Vector2(it) }
        pos.data[0] = pos.data[0] + 0f
        // pos is captured by the grandpa and grandma callbacks below, so they read it only when
        // they run. Grandpa stands 80 left of it and grandma stands on it, facing each other.
        pos.data[1] = pos.data[1] + 50f
        arena.grandpa.loadAsync {
            val spineObject = it.spine
            // Throws ClassCastException if the loaded grandpa is not a GrandpaActor.
            val grandpaActor = it as GrandpaActor
            grandpaActor.setBaseAnim("winter")
            it.setWorldX(pos.data[0] - 80f)
            it.setWorldZ(pos.data[1])
            grandpaActor.setDirection(2)
            val track = spineObject.setAnimation(0, "patty_cake/confused", false)
            // Stopping the track and then setting its time freezes the pose at 124/30 ≈ 4.13 into
            // "patty_cake/confused".
            track.stop()
            track.setTrackTime(124f / 30f)
            val tint = spineObject.requestColorTransform()
            ColorTint.applyTint(tint, 0xB0B0B0, 1f)
            spineObject.setColorTransform(tint)
        }
        arena.grandma.loadAsync {
            it.spine.skeleton.setSkin("winter")
            it.setWorldX(pos.data[0])
            it.setWorldZ(pos.data[1])
            it.setDirection(1)
            val track = it.spine.setAnimation(0, "patty_cake/confused", false)
            track.stop()
            track.setTrackTime(124f / 30f)
            val tint = it.spine.requestColorTransform()
            ColorTint.applyTint(tint, 0xB0B0B0, 1f)
            it.spine.setColorTransform(tint)
        }
        arena.dog.loadAsync {
            // The dog is placed 90 left of node 13 and 540 below it, and is frozen at 56/30 ≈ 1.87
            // into its howl.
            val dogStartPos = nav.getNode(13).getPosition()
            it.setWorldX(dogStartPos.data[0] - 90f)
            it.setWorldZ(dogStartPos.data[1] - 540f)
            it.setVisible(true)
            it.setDirection(1)
            val track = it.spine.setAnimation(0, "idle/howls", false)
            track.stop()
            track.setTrackTime(56f / 30f)
            val tint = it.spine.requestColorTransform()
            ColorTint.applyTint(tint, 0xA9A48F, 1f)
            it.spine.setColorTransform(tint)
        }
        arena.cat.loadAsync {
            // The cat reads node 0 again and lands 140 left of it and 50 above. 0/30 holds it at
            // the very start of its animation.
            val catStartPos = nav.getNode(0).getPosition()
            it.setWorldX(catStartPos.data[0] - 140f)
            it.setWorldZ(catStartPos.data[1] + 50f)
            it.setDirection(2)
            val track = it.spine.setAnimation(0, "sit/sit_lick_front_start", false)
            track.stop()
            track.setTrackTime(0f / 30f)
            val tint = it.spine.requestColorTransform()
            ColorTint.applyTint(tint, 0xA9A48F, 1f)
            it.spine.setColorTransform(tint)
        }
    }
}
