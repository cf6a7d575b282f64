package app.village.cow

import D5.Bounds
import H7.ActivityResult
import H7.ScriptSpineActor
import I7.AnimalPose
import P7.Cattle
import P7.CattleTail
import R7.IdleTransition
import R7.Transition
import text.IndexedNames
import p5.LandscapeView

class Cow(view: LandscapeView) : Cattle(view) {
    private val cowView = view

    override fun setupSkeleton() {
        spine.skeleton.skin = "black"
        spine.setAttachmentColor("shadow", this.village.shadowColor())
        val data = spine.stateData
        // These "snd" events at frames 25 and 60 are what MooActivity's listener picks up to play
        // the moo sound.
        data.addEvent("idle/moo_1", 25, "snd")
        data.addEvent("idle/moo_2_big", 60, "snd")

        // Bounds are given in skeleton units and scaled by projectorScale so they match the
        // on-screen size.
        leftBounds = Bounds(79.8f * projectorScale, 153f * projectorScale)
        rightBounds = Bounds(185f * projectorScale)
    }

    override fun buildPose(pose: AnimalPose): Transition = IdleTransition()

    override fun startTailAnimation() {
        grazing = false
        // The current behavior is paused before it is replaced, so only the tail behavior is left
        // running.
        behavior?.pause()
        val b = CattleTail()
        b.tailAnims = tailTrackNames
        behavior = b
        behavior?.resume()
    }

    init {
        name = "cow"
        assetName = "cow"
        atlasName = "cow"
        skeletonFiles = arrayOf("cow.skel")
        walkAnim = "walk/default"
        skin = "black"
        angleCount = 2
        scale = 0.124999985f
        autoFlip = true
        baseSpeed = 60f
        mirrored = true
    }
    companion object {
        /**
         * Builds the tail track names from "tracks/tail_" with the arguments 8 and 1.
         */
        private val tailTrackNames = IndexedNames.generate("tracks/tail_", 8, 1)
    }

    override fun isRequestAccepted(request: String) =
        script.let { script ->
            script is ScriptSpineActor && script.resolveActivity(request) == ActivityResult.ACCEPT
    }

    fun startWandering() {
        onLoaded {
            // The walk-done callback is queued before the script starts, so resumeActivity runs
            // once the script is executing.
            CowWander().also {
                it.scheduleWalkDone()
                runScript(it)
            }
        }
    }

    fun startIdleScript() {
        onLoaded {
            runScript(IdleScript())
        }
    }
}
