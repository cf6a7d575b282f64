package app.script

import app.animal.GoTargetActivity
import app.bug.GrassBug
import app.animal.WalkThroughActivity
import app.dog.DogWalkScript
import app.grandma.YogaSession
import app.grandpa.CoffeeGrandpa
import app.grandpa.FishingScene
import app.grandpa.GrandpaAppleTreeScene
import app.grandpa.GrandpaArtistScene
import app.grandpa.GrandpaBench
import app.grandpa.GrandpaDiggingScene
import app.grandpa.GrandpaDuckSwimming
import app.grandpa.GrandpaKite
import app.grandpa.GrandpaMushrooms
import app.grandpa.GrandpaPigPursuit
import app.grandpa.GrandpaPigSledding
import app.grandpa.GrandpaPullups
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaSnowmanScene
import app.grandpa.GrandpaSunbathe
import app.grandpa.GrandpaSwimming
import app.grandpa.GrandpaWalkAroundHouse
import app.grandpa.GrandpaWanderScene
import app.grandpa.GrandpaWell
import app.grandpa.GrandpaWorkoutScene
import app.grandpa.IceSkatingScene
import app.grandpa.MowScene
import app.grandpa.ShamanGrandpa
import app.grandpa.WinterFishingScene
import app.grandpa.WoodcutterGrandpa
import app.hero.VillageCartScene
import app.milking.CatFightScript
import app.milking.CatPlayScene
import app.walk.WalkLevel
import level.LevelInfo
import rs.core.log
import util.DirectionMath
import village.action.GoToTargetCommand
import village.cat.Cat
import village.cat.CatWanderBehavior
import village.butterfly.Butterfly.ButterflyType
import village.butterfly.ButterflyWander
import village.cat.RoofCatScript

/**
 * The village's actions, the ids its landscape info lists: each starts the scene it names through
 * its character's own play call. Returns false, and logs, for an id that names no scene.
 */
fun VillageArena.startAction(id: String): Boolean {
    // Branches that start a scene of grandpa's yield it and fall through to the shared start
    // below. Every other branch returns true itself and leaves grandpa as he is, unless its own
    // call takes him.
    val scene = when (id) {
        "#test_grandpa" -> {
            // Returns before the shared start, so grandpa is not seized for his test bed.
            grandpa.playWaitScript()
            return true
        }
        "grandpa" -> GrandpaWanderScene()
        // Grandma's scenes, through her own play calls: her test bed, her coffee, her yoga and her
        // knitting with the cat's clew.
        "#test_grandma" -> return true.also { grandma.playIdle() }
        "grandma" -> return true.also { grandma.playCoffee(0) }
        "grandma_yoga" -> return true.also { grandma.playScript(YogaSession()) }
        "clew" -> return true.also { grandma.playKnitting(0); cat.loadAsync { catWander() } }
        // The dog's, through its own play calls: its roaming with its digs, its test bed (it stands
        // up on the road), and a visit that fetches a bone (digs up the one it buried, or brings a
        // new one) and buries it.
        "dog" -> return true.also { dog.loadAsync { keepGoing(dog) { dog.startRoaming() } } }
        "#test_dog" -> return true.also { dog.startStandScene() }
        "bone" -> return true.also { dog.loadAsync { dog.runScript(DogWalkScript().apply { fetchesBone = true; startComingIn() }) } }
        "#kite" -> GrandpaKite()
        // A test of his turns: laps round the spots before the house through every angle clip.
        "#turns" -> GrandpaWalkAroundHouse()
        "swim" -> GrandpaSwimming()
        "duck" -> GrandpaDuckSwimming()
        "sunbathe" -> GrandpaSunbathe()
        // Summer fishing by the pond, or through the ice in winter.
        "fish" -> if (landscape.context.state.season.getId() == "winter") WinterFishingScene() else FishingScene()
        "pig_chase" -> GrandpaPigPursuit()
        "sleigh" -> GrandpaPigSledding()
        "snowman" -> GrandpaSnowmanScene()
        "skating" -> IceSkatingScene()
        "ski" -> GrandpaSki()
        "cup" -> CoffeeGrandpa()
        "bench" -> GrandpaBench(0)
        "guitar" -> GrandpaBench(1)
        "balalayka" -> GrandpaBench(2)
        "book" -> GrandpaBench(3)
        "workout" -> GrandpaWorkoutScene(0)
        "yoga" -> GrandpaWorkoutScene(2)
        "@pullups" -> GrandpaPullups()
        "tree" -> GrandpaAppleTreeScene()
        "artist" -> GrandpaArtistScene(0)
        "mona" -> GrandpaArtistScene(1)
        "tamburin" -> ShamanGrandpa()
        "bucket" -> GrandpaWell()
        "spade" -> GrandpaDiggingScene()
        "scythe" -> MowScene()
        "axe" -> WoodcutterGrandpa()
        "mushroom" -> GrandpaMushrooms()
        // The scenes of grandpa and grandma together, as the village's events start them.
        "swings" -> return true.also { launchSwingScene() }
        "photo" -> return true.also { launchPhotoScene() }
        "patty_cake" -> return true.also { launchPattyCakeScene() }
        "snowball" -> return true.also { launchSnowballFight() }
        // Grandpa's scenes with the dog, through his wander (only while the dog is on a level that
        // fits the scene): the stick play and the feeding with a sausage.
        "dog_play" -> return true.also { playWithDog(true) }
        "@sausage" -> return true.also { playWithDog(false) }
        // Grandma milks the cow.
        "milk" -> return true.also { grandma.playMilking() }
        // Grandma's play with the cat by the tree.
        "@grandma_cat_play" -> return true.also { playCatPlay() }
        // The cat's own: its wander, as the arena starts it, and its quest on the roof (then it
        // wanders again).
        "cat" -> return true.also { cat.loadAsync { catWander() } }
        "cat_roof" -> return true.also { cat.loadAsync { cat.runScript(RoofCatScript()) { catWander() } } }
        // The horse's, through its own calls: its walk-in (its test bed), its wander (grazes and
        // walks, now and then a walk-through), a run through the view, and the cart ride, the
        // horse drawing the cart on the road with grandpa on it.
        "#test_horse" -> return true.also { horse.startWalkIn() }
        "horse" -> return true.also { horse.startWander() }
        "horse_run" -> return true.also { horse.loadAsync { horse.runScript(WalkThroughActivity("run")) } }
        "cart" -> return true.also { playCartRide() }
        // The cow's: its test bed (it stands and moos now and then) and its wander.
        "#test_cow" -> return true.also { cow.startIdleScript() }
        "cow" -> return true.also { cow.startWandering() }
        // A second cat comes to fight the village's cat where it is.
        "@cat_fight" -> return true.also { playCatFight() }
        // The insects, each as its part spawns one: a grass bug, a butterfly, a firefly.
        "@bug" -> return true.also { landscape.bugSpawner.obtainActor().runScript(GrassBug()) }
        "@butterfly" -> return true.also { spawnButterfly(ButterflyType.BUTTERFLY) }
        "@firefly" -> return true.also { spawnButterfly(ButterflyType.FIREFLY) }
        // The stork comes to its nest with food for its baby: from its start (it leaves the nest's
        // side out of the view, then comes), or at once from where it waits out of the view.
        "stork" -> return true.also { storkController.reset(); storkController.arrive() }
        "@stork_baby" -> return true.also { storkController.arrive() }
        // The seasonal showcase: its summer and new-year still shots, and each season's scripts for all the characters.
        "village_summer", "village_new_year" -> return true.also { SeasonalSceneController(this).playShot(id) {} }
        "summer", "winter", "autumn" -> return true.also { SeasonalSceneController(this).playSeason(id) }
        else -> {
            // Nothing has been started or seized at this point, so an unknown id has no effect
            // beyond the log line.
            log("Village", "unknown action $id")
            return false
        }
    }
    // The action takes grandpa from what he is doing; his play call lets him go to the scene.
    grandpa.seize {}
    // Reached only by the scene branches. Seizing comes first, then the play call is given the
    // scene.
    grandpa.playScript(scene)
    return true
}

/**
 * Each call obtains a fresh actor of the given type from the landscape's butterfly part and gives
 * it its own wander.
 */
private fun VillageArena.spawnButterfly(type: ButterflyType) =
    landscape.butterflyPart.obtainActor(type).runScript(ButterflyWander())

/**
 * Grandpa's scene with the dog, once both are loaded: a fresh wander of his (which takes him from
 * what he is doing) starts it.
 */
private fun VillageArena.playWithDog(stickPlay: Boolean) = dog.loadAsync {
    // Grandpa's load is nested in the dog's, so the seize and the scene wait until both are
    // loaded, whichever loads last.
    grandpa.loadAsync {
        grandpa.seize {}
        grandpa.startPlayScript().startDogScene(stickPlay)
    }
}

/**
 * The cat's wander, as the arena starts it: started again each time it ends by itself.
 */
private fun VillageArena.catWander() = keepGoing(cat) { cat.runScript(CatWanderBehavior()) }

/**
 * Grandma and the cat go to their spots of the play, each through its own play call, going to its
 * activity (the cat's after the arena's start of its wander, in its own load); there the scene
 * starts. The cat goes back to its wander after it.
 */
private fun VillageArena.playCatPlay() {
    val scene = CatPlayScene(grandma, cat)
    // The interaction is set before the walk is played, so grandma carries the scene while she
    // goes to her spot.
    grandma.setInteraction(scene)
    grandma.playScript(GoToTargetCommand(scene.CatPlayStartState()))
    grandma.loadAsync { it.setGoingActivity(scene.sceneName) }
    cat.loadAsync {
        // The cat's walk to a scene keeps to its level (GoTargetActivity): it comes to the tree's.
        cat.currentLevelId = WalkLevel.LevelId.TREE
        cat.runScript(GoTargetActivity(scene.CatPlayTargetState())) { catWander() }
        // Set after runScript, once the walk is the cat's script.
        cat.setGoingActivity(scene.sceneName)
    }
}

/**
 * The cart ride: the horse draws the cart along the road, either way, with grandpa on it (the
 * scene takes him from what he is doing). After it the horse goes back to its wander and grandpa
 * starts his day again.
 */
private fun VillageArena.playCartRide() = horse.loadAsync {
    val ride = VillageCartScene().apply {
        bindActor(horse)
        placeOnRoad()
    }
    // Only a ride that ends by itself restarts the horse's wander and grandpa's day. A cancelled
    // ride leaves both to whatever took them.
    horse.runScript(ride) {
        if (!it.isCancelled) {
            horse.startWander()
            grandpa.start()
        }
    }
}

/**
 * A second cat, made for the fight, walks in on the village cat's level from the side the cat
 * faces, while the cat goes to its spot where it is, each through its own play call (the cat's in
 * its own load, after the arena's start of its wander), going to the fight's activity; there the
 * fight starts. The cat goes back to its wander after it; the second cat is gone.
 */
private fun VillageArena.playCatFight() {
    cat.loadAsync {
        // The fight keeps to a level (its cats' walks do): the cat's, or the one a walk of it starts on.
        if (cat.currentLevelId == LevelInfo.LevelId.unknown()) {
            cat.currentLevelId = cat.levelMap.getSelectedLevel().levelId
        }
        // Made on the spine stage and put on the arena's container directly, without the arena's
        // creation log.
        val second = Cat(spineStage)
        container.addChild(second)
        val scene = CatFightScript(cat, second)
        // Only the village cat gets a finish callback back to its wander. The second cat's script
        // has none.
        cat.runScript(GoTargetActivity(scene.FirstCatBehavior())) { catWander() }
        cat.setGoingActivity(scene.fightName)
        second.loadAsync {
            // Copied inside the second cat's load, after the village cat's level was settled
            // above.
            second.currentLevelId = cat.currentLevelId
            // It faces opposite the cat and starts off the viewport on the side the cat faces, so
            // it walks in towards the cat.
            second.direction = DirectionMath.opposite(cat.direction)
            second.worldX = cat.getOffViewportWorldX(cat.direction)
            second.show()
            second.runScript(GoTargetActivity(scene.SecondCatBehavior()))
            second.setGoingActivity(scene.fightName)
        }
    }
}
