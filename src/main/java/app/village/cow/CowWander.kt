package app.village.cow

import H7.ActivityResult
import I7.GoTargetActivity
import I7.WalkScript
import util.DebugFlags
import util.DirectionMath
import P7.Cattle
import R7.ActorMove
import R7.MoveTo
import R7.StartMoveCommand
import geom.Vector2
import app.milking.InteractionGrandmaCowMilk
import random.RandomSource
import app.walk.WalkLevel
import kotlin.math.abs

class CowWander : WalkScript("cow_wander") {
    val cow get() = actor as Cow

    fun scheduleWalkDone() {
        addCallbackLater {
            resumeActivity()
        }
    }

    private fun startWalkOrGraze() {
        // When walking is not allowed the cow grazes in place.
        if (isWalkAllowed()) {
            add(StartMoveCommand())
            add(
                ActorMove().also {
                    it.useWorldTarget = false
                }
            )
        }
        else add2(CowGraze())
    }

    private var pendingRest = false

    private fun startBackyardWalk() {
        // Marks a rest as due, so the next idle tick handles it before walking.
        pendingRest = true

        walkToLevelDefaults(
            WalkLevel.LevelId.BACKYARD,
            if (RandomSource.nextFloat() < 0.5) {
                animal.direction.also {
                    scheduleActivity(Cattle.defaultActivity())
                }
            }
            else {
                DirectionMath.opposite(animal.direction)
            }
        )
    }

    private fun resumeActivity() {
        setStartDirection(DirectionMath.randomDirection())
        animal.currentLevelId = context.landscape.defaultLevel
        // A cow that is ready only waits; onIdleTick keeps it resting until that changes.
        if (cow.isReady) {
            pendingRest = true
            return
        }

        if (RandomSource.nextFloat() < 0.5f) {
            animal.placeAtEdge()
            startWalkOrGraze()
        } else {
            pendingRest = true
            scheduleActivity(Cattle.defaultActivity())
        }
    }

    override fun tryActivity(activityId: String): ActivityResult {
        // Only one activity at a time: any request made while one is running is refused.
        if (cow.hasActivity) {
            return ActivityResult.REJECT
        }

        if (activityId == "activity_milking") {
            val script = host.scene.interaction as InteractionGrandmaCowMilk
            // With capacity, the cow is moved to x = 0 facing direction 2 and starts milking right
            // away.
            if (hasCapacity(1)) {
                cow.let {
                    it.worldX = 0f
                    it.direction = 2
                }
                resetPlanning()
                run(
                    GoTargetActivity(script.MilkingStep()).also {
                        it.startAnimation = activityId
                        it.flags = 1
                    }
                )
                return ActivityResult.ACCEPT
            }
            else {
                cow.goingActivity = activityId
                resetPlanning()
                check(controller.isReady())
                // A cow whose activity has not finished is shown and placed on the ground at x =
                // 0.
                if (!cow.isActivityFinished) {
                    cow.show()
                    cow.setWorldPositionXZ(Vector2(0f, context.landscape.groundY))
                }
                else if (abs(cow.worldX - 0f) > 5f) {
                    if ((cow.worldX - 0f) * DirectionMath.sign(
                            cow.direction) < 0f) {
                        add(MoveTo(0f))
                    }
                    else {
                        add(
                            MoveTo(cow.getOffViewportWorldX(viewportEdge))
                        )
                    }
                }
                addCallbackLater {
                    // Milking may only start from the backyard level; anything else is a hard
                    // error.
                    if (cow.currentLevelId != WalkLevel.LevelId.BACKYARD) {
                        error("Cow is not at backyard")
                    }
                    else {
                        cow.let {
                            it.worldX = 0f
                            it.direction = 2
                        }

                        run(
                            GoTargetActivity(script.MilkingStep()).also {
                                it.startAnimation = activityId
                            }
                        )
                    }
                }
                return ActivityResult.ACCEPT
            }
        }
        // PASS lets other handlers see requests this script does not handle.
        return ActivityResult.PASS
    }

    var grazeTrackName: String? = null

    init {
        // The script stays alive when idle, since onIdleTick drives the walk and rest loop.
        finishOnIdle = false
    }

    override fun onIdleTick() {
        if (pendingRest) {
            if (cow.isReady) {
                // A ready cow checks again after 60 s, or after 5 s when the fast debug flag is
                // set.
                scheduleActivity(if (DebugFlags.fast) 5000L else 60000L)
                return
            }
            pendingRest = false
            animal.let {
                if (!it.isActivityFinished) {
                    it.show()
                }
                it.resetFlip()
            }
        }
        startWalkOrGraze()
    }

    override fun onEnter() {
        // The cow stays hidden until the backyard walk or a later idle tick shows it.
        animal.visible = false
        startBackyardWalk()
    }
}
