/*
 * Plans grandpa's pull-up routine on the apple tree. onThinkStart queues a random number of failed
 * starts, hangs him on the branch, queues a random run of pull-ups followed by a fail and an end,
 * then takes him off the branch. Each PullUpAction also plays its animation name on the tree's
 * spine. The lazily built PullUpSetup is the play target, and its script is this activity.
 */
package app.grandpa

import script.ActorScript
import animation.transition.IdleTask
import app.script.AppleTreeActor
import app.script.LevelActorBase
import app.script.Target
import util.DebugFlags
import random.RandomSelector
import util.RandomUtil

class GrandpaPullups : GrandpaActivity("grandpa_pullups") {
    private val setup: Lazy<PullUpSetup> = lazy { PullUpSetup() }

    private val tree: AppleTreeActor
        get() = arena.tree

    override fun getPlayTarget(): Target? {
        return setup.value
    }

    private fun attachBranch(script: ActorScript) {
        tree.loadAsync {
            tree.attachActor(grandpa, "branch_behind_trunk", "branch_behind_trunk", 40f, 170f)
        }
    }

    private fun detachBranch(script: ActorScript) {
        tree.detachActor(grandpa)
    }

    protected override fun onThinkStart() {
        var cycles: Int = RandomSelector(
            arrayOf(
                0.5f to 0,
                0.2f to 1,
                0.1f to 2,
                0.05f to 3
            )
        ).select()
        // The loop adds start_fail cycles + 1 times, so a pick of 0 still queues one failed start;
        // quick mode skips them all.
        if (!DebugFlags.quickMode && cycles >= 0) {
            var i = 0
            while (true) {
                add(PullUpAction("pull_up/start_fail"))
                if (i == cycles) {
                    break
                }
                i++
            }
        }
        // Queued after the failed starts, so he is only attached to the branch for the real start.
        addCallbackLater { attachBranch(it) }
        add(PullUpAction("pull_up/start"))
        val loop = RandomUtil.nextLong(2, 20)
        var i = 0L
        // The inclusive bound queues loop + 1 default pull-ups, e.g. 3 for a loop of 2.
        while (i <= loop) {
            add(PullUpAction("pull_up/default"))
            i++
        }
        add(PullUpAction("pull_up/fail"))
        add(PullUpAction("pull_up/end"))
        addCallbackLater { detachBranch(it) }
        endPlanning()
    }

    override fun onInit() {
        // Clears an attachment still on the tree before a new run starts.
        if (tree.hasAttachment(grandpa)) {
            tree.detachActor(grandpa)
        }
    }

    private inner class PullUpSetup : LevelActorBase() {
        init {
            nodeId = 8
            setZOffset(-1.0f)
            direction = 1
            setEnabled(true)
        }

        override fun createScript(): ActorScript {
            return this@GrandpaPullups
        }
    }

    inner class PullUpAction(private val animName: String) : IdleTask(animName) {
        public override fun start() {
            super.start()
            tree.spine.setAnimation(animName)
        }
    }

    companion object
}
