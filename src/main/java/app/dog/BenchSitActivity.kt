/*
 * Describes a bench destination for the dog that counts as enabled only while the event bus
 * carries the music_play flag, and hands the dog a MusicScene once it arrives.
 */
package app.dog

import app.animal.TargetAnimalScript
import app.walk.WalkLevel.LevelId
import script.ActorScript

/**
 * Go to the bench while music is playing...
 */
class BenchSitActivity(private val script: ScriptDog) : TargetAnimalScript(LevelId.BENCH) {
    init {
        priority = 34
        distance = 50f
        xRange = arrayOf(-180f, 100f)
        fixedLevel = false
        adjustDirection = true
    }

    override fun checkEnabled(): Boolean {
        return script.eventBus.hasFlag("music_play")
    }

    override fun createScript(): ActorScript {
        return MusicScene()
    }
}
