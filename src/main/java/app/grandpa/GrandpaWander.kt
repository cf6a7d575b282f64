/*
 * Runs grandpa's idle timer and picks his next activity each time it fires. onThinkStart starts
 * the timer. On each fire there is a 5% chance to hand control to the horse, if its wander scene
 * is hidden. Otherwise decideNextScript goes through chance-weighted choices in a fixed order:
 * grandma-free scenes, chicken, pig chase and dog scenes. After those come a random child script,
 * then a restart of the timer. The three dog starters share one pattern: check the dog's level,
 * roll a variant, set the interaction, reserve and queue a walk.
 */
package app.grandpa

import app.dog.DogActor
import app.hero.Horse
import app.hero.HorseIdleScript
import app.hero.HorseWanderScene
import app.milking.DogEatsSausageScript
import app.milking.DogFeedActivity
import app.milking.DogRoadScene
import app.milking.DogStickPlayScene
import app.walk.WalkLevel
import pig.Pig
import rs.core.p
import village.action.ActorUtil
import village.action.GoToTargetCommand
import kotlin.random.Random

class GrandpaWander : TimedActor("grandpa_wander") {
    /**
     * These getters read the arena on each access rather than caching.
     */
    private val dog: DogActor
        get() = getArena().getDog()

    private val grandpa: GrandpaActor
        get() = getActor() as GrandpaActor

    private val horse: Horse
        get() = getArena().getHorse()

    private val pig: Pig
        get() = getArena().getPig()

    /**
     * Выбрать сценарий, следующий после ожидания
     */
    private fun decideNextScript() {
        // While the mood model blocks or grandpa is busy, nothing is picked and the timer waits
        // another round.
        if(grandpa.moodModel.isBlocking() || grandpa.isBusyWithScript()) {
            restartTimer()
            return
        }

        actor.resetActivity()

        // Each branch rolls a fresh number, so the odds compound. Swing is 5%, photo is 0.95 ×
        // 0.05 = 4.75% and patty-cake is about 4.5%.
        if(!getArena().getGrandma().isVisible()) {
            if (Random.nextFloat() < 0.05f) {
                getArena().launchSwingScene()
                return
            } else if (Random.nextFloat() < 0.05f) {
                getArena().launchPhotoScene()
                return
            } else if (Random.nextFloat() < 0.05f) {
                getArena().launchPattyCakeScene()
                return
            } else if (Random.nextFloat() < 0.1f && getSeason() == "winter") {
                getArena().launchSnowballFight()
                return
            }
        }

        if (Random.nextFloat() < 0.02f && grandpa.isChickenLoaded()) {
            switchTo(grandpa.chooseDominantScript())
            return
        }

        if (Random.nextFloat() < 0.02f && !pig.isOccupied()) {
            switchTo(GrandpaPigPursuit())
            return
        }

        // Stick play, then road, then sausage are each tried only after their own 2% roll. A
        // failed try moves on to the next choice.
        if (Random.nextFloat() < 0.02f && tryStartStickPlay()) {
            return
        }
        if (Random.nextFloat() < 0.02f && tryStartRoadScript()) {
            return
        }
        if (Random.nextFloat() < 0.02f && tryStartSausageFeed()) {
            return
        }

        // The child is bound to this actor and run through onAfterExitCall before control switches
        // to it.
        val randomScript = chooseRandomChild()
        if(randomScript != null) {
            p("Next script randomised for ${getActor().getName()} id=${randomScript.getScriptId()}")
            randomScript.bindActor(actor)
            randomScript.onAfterExitCall()
            switchTo(randomScript)
            return
        }

        // default behaviour
        restartTimer()

        return
    }

    /**
     * Starts grandpa's stick play with the dog (stickPlay) or its feeding with a sausage, as the
     * wander's own choice does: only while the dog is on a level that fits the scene.
     */
    fun startDogScene(stickPlay: Boolean): Boolean = if (stickPlay) tryStartStickPlay() else tryStartSausageFeed()

    private fun tryStartSausageFeed(): Boolean {
        // ABOVE_ROAD and TREE always qualify, BENCH 80% and BACKYARD 10%. From decideNextScript, a
        // dog on the bench gets this feed with 2% × 80% = 1.6% odds.
        if(dog.currentLevelId == WalkLevel.LevelId.ABOVE_ROAD
            || dog.currentLevelId == WalkLevel.LevelId.TREE
            || (dog.currentLevelId == WalkLevel.LevelId.BENCH && Random.nextFloat() < 0.8f)
            || (dog.currentLevelId == WalkLevel.LevelId.BACKYARD && Random.nextFloat() < 0.1f))
        {
            val script: DogFeedActivity = DogEatsSausageScript(grandpa, dog)
            script.rollVariant()
            // The interaction is set before the reservation is tried; if reserve fails it is not kept
            // set and false is returned.
            grandpa.setInteraction(script)

            if(dog.reserve(script.activityId)) {
                grandpa.goingActivity = script.activityId
                // When the walk ends, the lambda clears grandpa's activity and interaction, as a
                // failed reserve does.
                this.addScript(GoToTargetCommand(script.WalkStateFactory())) {
                    grandpa.resetActivity()
                    grandpa.setInteraction(null)
                }
                return true
            }
            grandpa.setInteraction(null)
        }
        return false
    }

    private fun tryStartStickPlay(): Boolean {
        // ABOVE_ROAD always qualifies, TREE 80% and BACKYARD 10%; BENCH never does here.
        if(dog.currentLevelId == WalkLevel.LevelId.ABOVE_ROAD
            || (dog.currentLevelId == WalkLevel.LevelId.TREE && Random.nextFloat() < 0.8f)
            || (dog.currentLevelId == WalkLevel.LevelId.BACKYARD && Random.nextFloat() < 0.1f))
        {
            val script = DogStickPlayScene(grandpa, dog)
            script.rollVariant()
            grandpa.setInteraction(script)

            if(dog.reserve(script.activityId)) {
                grandpa.goingActivity = script.activityId
                // The stick is shown only once the dog reservation has succeeded.
                script.showStick()
                this.addScript(GoToTargetCommand(script.WalkStateFactory())) {
                    grandpa.resetActivity()
                    grandpa.setInteraction(null)
                }
                return true
            }
            grandpa.setInteraction(null)
        }
        return false
    }

    private fun tryStartRoadScript(): Boolean {
        // The road scene needs the dog above the road, with no random roll.
        if(dog.currentLevelId == WalkLevel.LevelId.ABOVE_ROAD) {
            val script: DogFeedActivity = DogRoadScene(grandpa, dog)
            script.rollVariant()
            grandpa.setInteraction(script)

            if(dog.reserve(script.activityId)) {
                grandpa.goingActivity = script.activityId
                this.addScript(GoToTargetCommand(script.WalkStateFactory())) {
                    grandpa.resetActivity()
                    grandpa.setInteraction(null)
                }
                return true
            }
            grandpa.setInteraction(null)
        }
        return false
    }

    override fun onThinkStart() {
        startTimer()
    }

    override fun onTimerFired() {
        // Counts as busy when the horse runs no script or a script other than HorseWanderScene,
        // and when that scene is not hidden. The horse is free only when a HorseWanderScene is
        // hidden.
        val horseBusy = (getArena().getHorse().getScript() as? HorseWanderScene)?.let { !it.isHidden() } ?: true

        if (Random.nextFloat() < 0.05f && !horseBusy) {
            horse.script?.cancel()

            horse.runScriptLoaded(HorseWanderScene().also { scene ->
                scene.addScript(HorseIdleScript().also { it.bindActor(horse); it.restartTimer() })
            }) {
                // Unless the horse scene was cancelled or grandpa is gone, a new GrandpaWander
                // takes over, with skipDelay called right after runScript.
                if(!it.isCancelled && !grandpa.isDisposed()) {
                    val next: TimedActor = GrandpaWander()
                    grandpa.runScript(next)
                    next.skipDelay()
                }
            }
        } else {
            decideNextScript()
        }
    }

    override fun onUpdate(ms: Long) {
        // The mood model advances every update, so isBlocking in decideNextScript reflects the
        // elapsed time.
        grandpa.moodModel.update(elapsedSeconds)
    }

    override fun getChildren(): Array<ActorUtil> {
        // New instances are built on each call, so GrandpaArtistScene gets a fresh random variant
        // of 0 or 1 every time.
        return arrayOf(
            GrandpaWorkoutScene(0),
            GrandpaWorkoutScene(1),
            GrandpaWorkoutScene(2),
            GrandpaPullups(),

            GrandpaBench(0),
            GrandpaBench(3),
            GrandpaBench(1),
            GrandpaBench(2),
            CoffeeGrandpa(),

            GrandpaAppleTreeScene(),
            GrandpaWell(),
            MowScene(),
            WoodcutterGrandpa(),
            GrandpaWanderScene(),
            GrandpaDiggingScene(),

            GrandpaMushrooms(),
            GrandpaArtistScene(Random.nextInt(2)),
            ShamanGrandpa(),

            GrandpaSingleActionScene(0),
            GrandpaSingleActionScene(3),
            GrandpaSunbathe(),
            GrandpaSwimming(),
            GrandpaDuckSwimming(),
            FishingScene(),
            WinterFishingScene(),
            GrandpaPigSledding(),
            GrandpaSki(),
            IceSkatingScene(),
            GrandpaSnowmanScene(),
        )
    }

    companion object
}
