package app.dog

import animation.transition.RunScriptCommand
import app.animal.GoTargetActivity
import app.animal.TargetAnimalScript
import app.animal.TargetPathFinder
import app.dog.DogActor.MouthItem
import app.events.CharacterEvents
import app.milking.DogFeedActivity
import app.walk.WalkLevel.LevelId
import event.EventBus
import script.ActorScript
import util.DirectionMath
import app.script.ActivityResult
import app.script.CharacterId
import app.script.ExitTarget
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.Target
import time.Clock
import util.DebugFlags
import util.RandomUtil
import kotlin.math.sign
import kotlin.random.Random
import rs.core.p

class DogWalkScript(private val onDone: ((DogWalkScript) -> Unit)? = null) : ScriptDog(),
    EventBus.EventListener<EventBus.ActorEvent> {

    /** target that is applied when the script is activated **/
    private var pendingPlan: Target? = null

    private var currentPlan: Target? = null

    private val stopPointFinder = TargetPathFinder(this)

    /**
     * Whether the visit fetches a bone, as it does one time in ten (the village's bone action).
     */
    var fetchesBone = false

    fun setPendingPlan(value: Target?) {
        pendingPlan = value
    }

    init {
        setBusy(false)
    }

    fun finishWalk() {
        // push walk action to finish walk
        walkIn()
    }

    fun startComingIn() {
        addCallback {
            comeIn()
        }
    }

    override fun handleActivity(activityId: String): ActivityResult {
        // Only one activity at a time; a dog already busy rejects every request.
        if (dog.hasActivity()) return ActivityResult.REJECT
        when (activityId) {
            "play_dog_stick", "dog_eats_sausage", "dog_eats_sausage" -> {
                prepareActivity()
                playWithDogActivity(activityId)
                return ActivityResult.ACCEPT
            }
        }
        // Unknown ids pass so another handler may take them.
        return ActivityResult.PASS
    }

    override fun onEnter() {
        animal.isVisible = false
        currentPlan = null
        chooseNextDogAction()
    }

    override fun onThinkStart() {
        if (shouldExit()) {
            addScript(ExitWalkScript())
            return
        }

        // Carrying a bone: walk ahead inside the viewport and dig, unless already past the
        // viewport edge.
        if (dog.mouth == MouthItem.BONE) {
            // exit when the dog is already past the viewport range in its walking direction
            val boundsX = dog.getViewportWorldXRange().let { if (DirectionMath.sign(dog.direction) > 0) it.right else it.left }
            val delta = dog.worldX - boundsX
            // The sign of the offset times the walking sign is positive when the dog is past the
            // bound ahead of it, and then it exits.
            if (delta * DirectionMath.sign(dog.direction) > 0) {
                addScript(ExitWalkScript())
                return
            }
            val walkTargetX = computeWalkTarget()
            addScript(GoTargetActivity(Target(walkTargetX, dog.currentLevelId)))

            addScript(DigEndDog())
            return
        }
        if (dog.mouth == MouthItem.SAUSAGE) {
            // dog walks a bit ahead, then eats the sausage
            val worldX = dog.worldX + DirectionMath.sign(dog.direction) * (100 + Random.nextFloat() * 100)
            addScript(GoTargetActivity(Target(worldX, dog.currentLevelId)))
            addScript(GrandpaEatScript())
            return
        }
        // check if dog wants to sit on nearby bench
        var benchAction = findBenchAction()
        if (benchAction != null &&  benchAction.isEnabled) {
            // dog is interested in a bench action
            // after that plan is reset
            currentPlan = null
            addScript(GoTargetActivity(benchAction))

            return
        }

        // dog will track his plan as it moves through levels
        // pick one if there's not an active plan
        var plan = currentPlan ?: createActivityPlan()
            .also {
                currentPlan = it
            }

        val stopPlan = stopPointFinder.computeStopPoint(plan)
        if (stopPlan == null) {
            // no intermediate stop, go straight to the plan's target
            currentPlan = null

            addScript(GoTargetActivity(plan))
            return
        }
        // dog will stop at an intermediate point, then shake
        addWithCallback(GoTargetActivity(stopPlan)) {
            // If the stop walk was already finished, no shake is queued.
            if (it.isFinished) return@addWithCallback
            addScript(ShakesDog())
        }
    }

    /**
     * Logs the received event in verbose or debug mode
     */
    fun onBewareRoadEvent(event: EventBus.ActorEvent) {
        if (isVerbose || DebugFlags.debug) {
            p("===${actor.name}.onEvent(${event.name})")
        }
        if (event.name == "beware_road") {
        }
    }

    override fun detach() {
        // The listener is added in onActivate and removed in detach, so events only arrive between
        // those two calls.
        eventBus.removeListener("beware_road", this)
    }

    override fun onEvent(e: EventBus.ActorEvent) {
        onBewareRoadEvent(e)
    }

    override fun onActivate() {
        eventBus.addListener("beware_road", this)
        val plan = pendingPlan
        if (plan != null) {
            // A pending plan and an onDone callback are exclusive; check throws if both are set.
            check(onDone == null)
            attachAnimal()
            plan.applyToActor(actor)
            // Only level actors provide a view script to run; other targets are only applied to
            // the actor.
            if (plan is LevelActorBase) {
                val script = plan.createScriptFor(animal) as ScriptSpineActor
                script.flags = flags
                addScript(script)
            }
        }
        else {
            onDone?.invoke(this)
        }
    }

    private fun playWithDogActivity(activityId: String) {

        dog.setGoingActivity(activityId)

        var feedActivity = (arena.grandpa.pairScene as DogFeedActivity)
        var direction = feedActivity.variant
        var playSide = DirectionMath.sign(direction)
        var playTarget = feedActivity.SitStateFactory()
        playTarget.direction = DirectionMath.opposite(direction)

        playTarget.fixedLevel = true
        playTarget.adjustDirection = true
        // Moves the target to 200 units from the spot on the play side when the dog is not already
        // past 150 units on that side; e.g. spotX 0, side +1, dog at 100 gives sign +1 minus 150
        // gives -1, so x becomes 200.
        if ((dog.worldX - (feedActivity.spotX + playSide * 150)).toInt().sign != playSide.toInt()) {
            playTarget.x = feedActivity.spotX + playSide * 200
            playTarget.z = dog.worldZ
        }

        add(RunScriptCommand(GoTargetActivity(playTarget)))
    }

    private fun comeIn() {
        // Half the time the dog walks in from the start level, otherwise it appears at a screen
        // edge.
        if (Random.nextFloat() < 0.5f) {
            val startId = levelMap.getSelectedLevel().levelId
            animal.currentLevelId = startId
            walkIn()
        } else {
            placeDogAtScreenEdge()
            finishWalk()
        }
    }

    private fun chooseNextDogAction() {
        if (dog.mouth == MouthItem.BONE) {
            var list = ArrayList(boneLevels)
            // Excludes the current level so the dog always moves elsewhere; pick assumes the list
            // is not empty.
            list.remove(dog.currentLevelId)
            walkToLevelFacing(RandomUtil.pick(list))
        } else if (dog.mouth == MouthItem.SAUSAGE) {
            var ids = ArrayList(levelMap.getLevelIds().asList())
            ids.remove(dog.currentLevelId)
            walkToLevelFacing(RandomUtil.pick(ids))
        } else {
            // A 10% chance to fetch a bone: dig up the stored one if it exists, otherwise get a
            // new one above the road.
            if (fetchesBone || Random.nextFloat() < 0.1f) {
                var bone = dog.bone
                if (bone != null) {
                    walkToLevelFacing(bone.levelId) {
                        addScript(ChestDigDog(bone))
                    }
                    return
                }

                walkToLevelFacing(LevelId.ABOVE_ROAD) {
                    // walk to level, return with a new bone
                    dog.mouth = MouthItem.BONE
                }
                return
            }
            // A 1% chance to dig the chest near the tree at x = -470.
            if (Random.nextFloat() < 0.01f) {
                walkToLevel(LevelId.TREE, 2) {
                    var chestDigDog = ChestDigDog(DogActor.BoneData(-780f + 310f, LevelId.TREE))
                    chestDigDog.variant = "chest"
                    addScript(chestDigDog)
                }
                return
            }
        }
        // walk to the start level, then finish the walk
        var direction: Int = animal.direction
        // A 10% chance to reverse heading before the walk to the start level.
        if (Random.nextFloat() < 0.1f) {
            // sometimes walk in the opposite direction
            direction = DirectionMath.opposite(direction)
        }
        walkToLevel(levelMap.getSelectedLevel().levelId, direction) {
            // arrived: now we can exit
            finishWalk()
        }
    }

    private fun findCompanionHuman(): TargetAnimalScript? {
        if (eventBus.hasFlag("music_play")) {
            return BenchSitActivity(this)
        }

        var list = ArrayList<HumanBenchActivity>()
        for (humanId in CharacterId.entries) {
            if (eventBus.hasFlag(CharacterEvents.eventNameFor(humanId))) {
                // human is sitting on the bench
                if (Clock.now() - dog.lastBenchVisitTime > Random.nextInt(10, 100) * 1000L) {
                    list.add(HumanBenchActivity(humanId, this))
                }
            }
        }
        if (list.isNotEmpty()) {
            // One seated human is chosen at random when several qualify.
            return RandomUtil.pick(list.toTypedArray())
        }
        return null
    }

    private fun findBenchAction(): LevelActorBase? {
        if (levelId == LevelId.BENCH) {
            return findCompanionHuman()
        }
        return null
    }

    private fun createActivityPlan(): Target {
        if (shouldExit()) {
            return ExitTarget(animal)
        }
        val x = viewportEdgeX
        val levelId = this.levelId
        return object : LevelActorBase(x, levelId) {
            override fun createScript(): ActorScript {
                return object : ActorScript() {
                    override fun onActivate() {
                        val f = Random.nextFloat()
                        // 70% of the time the dog exits normally, otherwise it leaves in the
                        // direction opposite its current one.
                        if (f < 0.7f) {
                            addScript(ExitWalkScript())
                        } else {
                            val direction = DirectionMath.opposite(this@DogWalkScript.direction)
                            add(DogExitActivity(direction))
                        }
                        stop()
                    }
                }
            }
        }
    }

    /**
     * Narrows the viewport range to the part ahead of the dog and picks a target x in it
     */
    private fun computeWalkTarget(): Float {
        var range = dog.getViewportWorldXRange()
        // The reference point is 40 units ahead of the dog in its walking direction.
        val dogWorldX = dog.worldX + DirectionMath.sign(direction) * 40f
        // Direction 2 trims the left side of the range; otherwise the right side is trimmed,
        // leaving only the part ahead.
        if (direction == 2) {
            val dx = dogWorldX - range.left
            if (dx > 0) {
                range.left = dogWorldX
            }
        } else {
            val dx = range.right - dogWorldX
            if (dx > 0) {
                range.right = dogWorldX
            }
        }
        // The anchor range is changed in place before the target is picked from it.
        return RandomUtil.randomFloat(range.left, range.right)
    }

    fun placeDogAtScreenEdge() {
        if (!animal.isEntered()) {
            attachAnimal()
        }
        animal.isVisible = true
        animal.direction = if (randomSource.nextBoolean()) 1 else 2
        animal.currentLevelId = levelMap.getSelectedLevel().levelId
        if (eventBus.hasFlag("music_play") || eventBus.hasFlag("grandpa_bench") || eventBus.hasFlag("grandma_bench")) {
            animal.currentLevelId = LevelId.BENCH
        }
        // The dog starts just off screen on the side opposite its heading, so it walks into view.
        val x = animal.getOffViewportWorldX(DirectionMath.opposite(animal.direction))
        animal.worldX = x
    }

    /**
     * Whether the dog should leave the village: the landscape no longer wants its actors about.
     */
    private fun shouldExit(): Boolean = !actor.isContextEnabled()

    /**
     * Makes room for an activity asked of the dog: its plan and the steps queued are dropped and the
     * dog stops where it stands, so what is queued next runs at once.
     */
    private fun prepareActivity() {
        currentPlan = null
        stopActor()
        scriptControllerInstance.clear()
    }

    /**
     * Puts the dog on the village's stage if it is not there yet.
     */
    private fun attachAnimal() {
        if (!actor.isEntered()) {
            arena.container.addChild(actor)
        }
    }

    companion object {
        private val boneLevels =
            listOf<LevelId>(LevelId.ABOVE_ROAD, LevelId.TREE, LevelId.BACKYARD)
    }
}
