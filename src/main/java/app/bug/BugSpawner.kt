/*
 * Keeps a reusable pool of BugActor objects and runs a GrassBug script on one of them each time a
 * random countdown, driven by the renderer's tick, runs out. Actors before poolIndex are in use
 * and those from poolIndex on are free. obtainActor takes the next free actor or grows the pool,
 * and release moves a returned actor behind those still in use.
 */
package app.bug

import app.script.SpawnRules
import util.DebugFlags
import landscape.LandscapePart
import random.RandomSource

class BugSpawner : LandscapePart() {
    /**
     * Countdown to the next spawn, reduced by each tick's dt; 0 means no countdown is running.
     * onInit starts it only when spawning is allowed and no debug, test or preview mode is on.
     */
    private var spawnTimer = 0L
    private val pool = ArrayList<BugActor>()
    private var poolIndex = 0
    private var disposing = false

    override fun onInit() {
        if (!DebugFlags.paused.value && !DebugFlags.isTestMode && !DebugFlags.isPreviewMode) {
            if (isSpawnAllowed()) {
                resetSpawnTimer()
            }
        }
        view.renderer.timer.onTick.add(::tick)
    }

    override fun onDispose() {
        view.renderer.timer.onTick.remove(::tick)
        disposing = true
        for (b in pool) {
            b.dispose()
        }
        pool.clear()
        disposing = false
    }

    private fun isSpawnAllowed(): Boolean {
        return SpawnRules.isAllowed(landscape)
    }

    /**
     * This info is used to decide should be the bug added to the view.
     */
    fun isSpawnActive(): Boolean {
        return SpawnRules.isActive(landscape)
    }

    private fun tick(dt: Long) {
        if (spawnTimer == 0L) return
        spawnTimer -= dt
        if (spawnTimer > 0) return

        spawnTimer = 0L
        // The countdown restarts before the activity check, so an inactive landscape still waits a
        // fresh random time instead of stopping the timer.
        resetSpawnTimer()

        if (!isSpawnActive()) return

        val actor = obtainActor()
        actor.runScript(GrassBug())
    }

    private fun resetSpawnTimer() {
        spawnTimer = (RandomSource.nextFloat() * 8 * 60000L).toLong()
    }

    fun release(actor: BugActor) {
        check(!pool.isEmpty())
        if (disposing) return
        // Example: with pool [A, B, C] all in use and poolIndex 3, releasing A gives [B, C, A]
        // with poolIndex 2, so A is the next actor handed out.
        pool.remove(actor)
        pool.add(actor)
        actor.parent?.removeChild(actor)
        poolIndex--
    }

    fun obtainActor(): BugActor {
        var result: BugActor
        if (poolIndex < pool.size) {
            result = pool[poolIndex++]
        } else {
            result = BugActor(this)
            pool.add(result)
            poolIndex = pool.size
        }
        result.setSpecies(BugActor.Species.MELOLONTHA)
        container.addChild(result)
        return result
    }

    companion object {
    }
}
