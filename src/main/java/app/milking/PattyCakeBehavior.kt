/*
 * Runs a two-actor patty-cake scene between a grandpa and a grandma. onStepA scripts the grandpa
 * side and onStepB the grandma side. Each turn they queue a barrier and then a clap, until turn
 * reaches the random threshold. At that turn both play a confused clap and a consolation, then
 * finish. The two nested track classes place each actor on the chosen walk level and create the
 * task that decides, on think start, whether to join the scene or walk away. randomizeState has to
 * run before the tracks are built for its picks to take effect, because the track constructors
 * read zone and grandpaDirection.
 */
package app.milking

import animation.transition.BarrierTransition
import animation.transition.EndAction
import animation.transition.Transition
import app.grandma.Grandma
import app.grandma.MilkCarrierActor
import app.grandpa.GrandpaActivity
import app.grandpa.GrandpaActor
import app.script.LevelActorBase
import app.script.ScriptSpineActor
import app.script.ScriptTarget
import app.script.Target
import app.walk.WalkLevel
import util.DirectionMath
import random.RandomSelector
import util.RandomUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import spine.actor.AnimParams
import script.ActorScript
import village.action.GoToTargetCommand
import kotlin.math.floor
import kotlin.random.Random

class PattyCakeBehavior(private val grandpa: GrandpaActor, private val grandma: Grandma) : VillageSceneBase(grandpa, grandma) {
    private val sceneName = "patty_cake"
    private var grandpaDirection = 2
    private var zone = WalkLevel.LevelId.ABOVE_ROAD
    /**
     * Drawn once per scene from 5 to 19, since the upper bound of nextInt is exclusive. It is the
     * turn at which both actors stop clapping normally and play the ending, and it is also the
     * divisor that sets how fast the clap speed grows.
     */
    private val threshold = Random.nextInt(5, 20)
    /**
     * True with 70% probability. True picks the first set of ending animations, grandma's laughter
     * and happy dance, and plain playback of grandpa's consolation. False picks the second set,
     * grandpa's joy animation and the ConsolationAnimation transition.
     */
    private val variant = Random.nextDouble() < 0.7
    private val confusedAnim: String
        get() = if (variant) {
            "patty_cake/confused"
        } else {
            "patty_cake/confused2"
        }
    private val consolationAnim: String
        get() = if (variant) {
            "patty_cake/consolation"
        } else {
            "patty_cake/consolation2"
        }

    /**
     * Grandpa side of each turn. On turn 0 it places grandpa just behind the anchor, at one below
     * its worldZ, and attaches him to grandma at -75 on x. Later turns queue a clap after a
     * barrier, and the threshold turn queues the ending instead.
     */
    override fun onStepA(script: ScriptSpineActor) {
        // Only a GrandpaActivity script can drive this side; any other script type throws.
        if (script !is GrandpaActivity) throw IllegalArgumentException("Failed requirement.")
        // step is counted on both sides and feeds computeClapSpeed.
        step++
        if (turn == 0) {
            script.navigation.setPseudoZ((getAnchor().actor.worldZ - 1.0f))
            script.addPlayAnimation("patty_cake/start")
            grandpa.attachTo(grandma, -75.0f, 0.0f)
        } else if (turn >= threshold) {
            script.add(BarrierTransition())
            playClap(script, confusedAnim)
            // Runs after the confused clap: grandpa is released from grandma and moved to one
            // above the anchor's worldZ for the consolation.
            script.addCallbackLater {
                grandpa.detachFrom(grandma)
                script.navigation.setPseudoZ((getAnchor().actor.worldZ + 1.0f))
            }

            script.add(BarrierTransition())

            // With variant false the ConsolationAnimation transition is used, and its
            // after_candy_pass event moves grandpa back behind the anchor partway through.
            if (!variant) {
                script.add(ConsolationAnimation(consolationAnim))
            } else {
                script.addPlayAnimation(consolationAnim)
            }
            // Sets pseudo-Z to NaN once the consolation is done, the same value onFinish gives
            // grandpa, before the actor stops and the script finishes.
            script.addCallbackLater {
                script.navigation.setPseudoZ((Float.NaN))
            }
            script.addCallbackLater {
                script.actor.stop()
                script.finish()
            }
        } else {
            script.add(BarrierTransition())
            playClap(script, "patty_cake/default")
        }
    }

    /**
     * Grandma side, mirroring onStepA with the same barrier-then-clap order each turn, so both
     * actors queue the same number of barriers per turn. It neither moves pseudo-Z nor attaches,
     * and with variant true it adds a laughter animation before the second barrier.
     */
    override fun onStepB(script: ScriptSpineActor) {
        if (script !is MilkCarrierActor) throw IllegalArgumentException("Failed requirement.")
        step++
        if (turn == 0) {
            script.addPlayAnimation("patty_cake/start")
        } else if (turn >= threshold) {
            script.add(BarrierTransition())
            playClap(script, confusedAnim)
            if (variant) {
                script.addPlayAnimation("patty_cake/laughter")
            }
            script.add(BarrierTransition())
            script.addPlayAnimation(consolationAnim)

            script.addCallbackLater {
                script.actor.stop()
                script.finish()
            }
        } else {
            script.add(BarrierTransition())
            playClap(script, "patty_cake/default")
        }
    }

    private fun playClap(script: ScriptSpineActor, anim: String) {
        script.add(ClapAnimation(anim))
    }

    /**
     * Maps the chosen zone to the grid node id the tracks use: TREE gives node 51, while
     * ABOVE_ROAD and any other level give node 0.
     */
    private fun computeZoneOffset(): Int {
        return when (zone) {
            WalkLevel.LevelId.ABOVE_ROAD -> {
                0
            }
            WalkLevel.LevelId.TREE -> 51
            else -> {
                0
            }
        }
    }

    /**
     * Speed scale for each clap, growing with the number of completed step pairs relative to
     * threshold. Example: threshold 10 and step 6 give floor(3.0)/10 + 1 = 1.3, times 1.5 = 1.95.
     * At step 0 it is 1.5, and near step 2·threshold it reaches about 3.0.
     */
    private fun computeClapSpeed(): Float {
        return (floor(step / 2.0f) / threshold + 1) * 1.5f
    }

    /**
     * Plays one non-looping clap animation on track 0 at computeClapSpeed's scale, plays a random
     * clap sound for each clap event, and waits on track 0 while ticking.
     */
    private inner class ClapAnimation : Transition {
        constructor(anim: String) : super() {
            this.animName = anim
        }

        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        override fun describe(): String {
            return "clap"
        }

        override fun start() {
            // The speed is read when the transition starts, not when it is built, so it uses step
            // as it stands at that moment.
            val entry = stage.getTrackController().setAnimation(0, AnimParams(animName, false, scale = computeClapSpeed()))
            if (entry != null) {
                entry.setListener(fun(_: SpineAnimationState, type: Int, _: SpineTrackEntry, event: String) {
                    if (type != 5) return
                    // Picks one of nine sound variants, 1 to 9, so clap becomes for example clap4
                    // and clap_double becomes clapd4; any other event plays nothing.
                    val soundIndex = Random.nextInt(1, 10)
                    val sound: String? = when (event) {
                        "clap" -> "clap${soundIndex}"
                        "clap_double" -> "clapd${soundIndex}"
                        else -> null
                    }
                    if (sound != null) {
                        stage.soundHelper.playSound(sound)
                    }
                })
            }
        }

        private val animName: String
    }

    /**
     * Non-looping consolation on track 0. On its after_candy_pass event it sets the stage's
     * pseudo-Z back to one below the anchor's worldZ. Only grandpa's side uses it, and only when
     * variant is false.
     */
    private inner class ConsolationAnimation : Transition {
        constructor(animName: String) : super() {
            this.animName = animName
        }

        private val animName: String
        override fun onTick(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

        override fun describe(): String {
            return "grandpaWin"
        }

        override fun start() {
            val entry = stage.getTrackController().setAnimation(0, AnimParams(animName, false))
            if (entry != null) {
                entry.setListener(fun(_: SpineAnimationState, type: Int, _: SpineTrackEntry, event: String) {
                    if (type != 5) return
                    when (event) {
                        "after_candy_pass" -> {
                            stage.navigation.setPseudoZ((getAnchor().actor.worldZ - 1.0f))
                        }
                    }
                })
            }
        }
    }

    fun randomizeState() {
        // Grandpa's facing direction. Grandma gets its mirror.
        grandpaDirection = if (Random.nextBoolean()) 1 else 2
        // Weights are 0.5 for ABOVE_ROAD and 0.4 for TREE, handled by RandomSelector. The pick
        // sets the node id and walk level of both tracks.
        zone = RandomSelector(arrayOf(Pair(0.5f, WalkLevel.LevelId.ABOVE_ROAD), Pair(0.4f, WalkLevel.LevelId.TREE))).select()
    }

    /**
     * Places grandpa on the zone's node, facing grandpaDirection, at x offset 0 and on a fixed
     * level.
     */
    inner class GrandpaPattyCakeTrack : LevelActorBase {
        constructor() : super() {
            setNodeId(computeZoneOffset())
            setDirection(grandpaDirection)
            setXOffset(0.0f)
            // The z offset is the zone top minus the node cell's range end, plus 1. For example, a
            // top of 120 and a range end of 100 give 21.
            setZOffset(getZone().getTop() - scene.getGrid().cellAt(getNodeId()).getBounds().getRange()[1] + 1)
            setFixedLevel(true)
        }

        override fun createScript(): ActorScript {
            return GrandpaPattyCakeTask(this@PattyCakeBehavior)
        }

        /**
         * Grandpa's task, which decides on think start whether to join the scene or leave it.
         */
        inner class GrandpaPattyCakeTask : GrandpaActivity {
            val pattyCake : PattyCakeBehavior
            constructor(pattyCake: PattyCakeBehavior) : super("grandpa-patty-cake") {
                this.pattyCake = pattyCake
            }
            /**
             * Refuses any base animation whose name contains patty_cake; other names fall through
             * to the parent rule.
             */
            override fun canPlayBaseAnim(baseAnim: String): Boolean {
                if (baseAnim.contains("patty_cake")) {
                    return false
                } else {
                    return super.canPlayBaseAnim(baseAnim)
                }
            }

            /**
             * If both actors are in the scene and grandma already has this scene's name, grandpa
             * scratches his head. If both are in it but grandma's scene name differs, he joins on
             * a later callback. Otherwise he leaves: a joy animation when variant is false, then a
             * walk to a random target and an EndAction.
             */
            override fun onThinkStart() {
                if (getCharacter().isInScene(pattyCake.sceneName) && pattyCake.getGrandma().isInScene(pattyCake.sceneName)) {
                    if (pattyCake.getGrandma().getSceneName() == pattyCake.sceneName) {
                        addPlayAnimation("mini_scene/scratch_head")
                    } else {
                        addCallbackLater {
                            joinScene(pattyCake)
                        }
                    }
                } else {
                    if (!pattyCake.variant) {
                        addPlayAnimation(RandomUtil.pick(GrandpaActor.joyAnimationNames()))
                    }
                    val target: Target = ScriptTarget()
                    target.setRandomized(true)
                    addScript(GoToTargetCommand(target))
                    add(EndAction())
                }
            }

            override fun onUpdate() {
                getCharacter().enterGoingActivityIfAny()
            }

            /**
             * The task leaves the scene on dispose, whichever branch of onThinkStart ran.
             */
            override fun onDispose() {
                getCharacter().leaveScene()
            }

        }
    }

    /**
     * Places grandma on the same node as grandpa, facing the opposite way, with the z offset
     * computed by the same formula as grandpa's.
     */
    inner class GrandmaPattyCakeTrack : LevelActorBase {
        constructor() : super() {
            setDirection(DirectionMath.opposite(grandpaDirection))
            setNodeId((this@PattyCakeBehavior.computeZoneOffset()))
            // Grandma stands 83 units to the side that grandpaDirection's sign points to, facing grandpa.
            setXOffset(((DirectionMath.sign(grandpaDirection)) * 83.0f))
            setZOffset(getZone().getTop() - scene.getGrid().cellAt(getNodeId()).getBounds().getRange()[1] + 1)
            setFixedLevel(true)
        }

        override fun createScript(): ActorScript {
            return GrandmaPattyCakeTask(this@PattyCakeBehavior)
        }

        inner class GrandmaPattyCakeTask : MilkCarrierActor {
            val pattyCake : PattyCakeBehavior
            constructor(pattyCake: PattyCakeBehavior) : super("grandma-patty-cake") {
                this.pattyCake = pattyCake
            }

            private fun shouldDanceHappy(): Boolean {
                return pattyCake.variant
            }


            /**
             * Refuses base animations whose names contain patty_cake, dance or idle; only other
             * names reach the parent rule.
             */
            override fun canPlayBaseAnim(baseAnim: String): Boolean {
                if (!baseAnim.contains("patty_cake") && !baseAnim.contains("dance") && !baseAnim.contains(
                        "idle"
                    )
                ) {
                    return super.canPlayBaseAnim(baseAnim)
                } else {
                    return false
                }
            }

            /**
             * If both are in the scene and grandpa carries this scene's name, grandma queues
             * idle/0; if both are in it under another name, she queues nothing here. Otherwise she
             * dances when variant is true, then walks to a random target and ends.
             */
            override fun onThinkStart() {
                if (getCharacter().isInScene(pattyCake.sceneName) && pattyCake.getGrandpa().isInScene(pattyCake.sceneName)) {
                    if (pattyCake.getGrandpa().getSceneName() == pattyCake.sceneName) {
                        addPlayAnimation("idle/0")
                    }
                } else {
                    if (shouldDanceHappy()) {
                        addPlayAnimation("dance/happy/start")
                        addPlayAnimation("dance/happy/default")
                        addPlayAnimation("dance/happy/end")
                    }
                    val target: Target = ScriptTarget()
                    target.setRandomized(true)
                    addScript(GoToTargetCommand(target))
                    add(EndAction())
                }
            }

            override fun onUpdate() {
                getCharacter().enterGoingActivityIfAny()
            }

            override fun onDispose() {
                getCharacter().leaveScene()
            }

        }
    }

    fun getSceneName(): String {
        return sceneName
    }

    fun getGrandma(): Grandma {
        return grandma
    }

    fun getGrandpa(): GrandpaActor {
        return grandpa
    }

    fun getGrandpaDirection(): Int {
        return grandpaDirection
    }

    /**
     * Looks up the level for zone on each call, so it follows randomizeState's latest pick.
     */
    fun getZone(): WalkLevel {
        return scene.getWalkLevels().getLevel(zone)
    }

    fun isVariant(): Boolean {
        return variant
    }

    /**
     * Sets grandpa's pseudo-Z to NaN when the scene finishes, as onStepA's ending does.
     */
    override fun onFinish() {
        grandpa.setPseudoZ(Float.NaN)
    }

    companion object
}
