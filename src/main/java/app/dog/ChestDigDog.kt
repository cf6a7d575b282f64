/*
 * Chooses and queues a dig outcome for the dog. On its first think it defaults to "bone", but with
 * a 0.1 chance it becomes "dinoSkull" or "helmet" at even odds. Bone hands off to a BoneDigDog
 * script, and helmet plays a single clip. The two inner idle tasks turn Spine animation events
 * into sounds. ChestActivity keeps one SoundTrack per chest action, stops them all when a track
 * entry completes, and disposes them on finish.
 */
package app.dog

import util.DirectionMath
import rs.lib.mp.spine.SpineTrackEntry
import animation.transition.IdleTask
import util.RandomUtil
import app.walk.WalkLevel
import kotlin.random.Random
import sound.SoundTrack

class ChestDigDog(private val spot: DogActor.BoneData? = null) : ScriptDog() {
    /**
     * Only set by think when null, and think itself never chooses "chest", so the chest branch
     * runs only when a caller assigns it beforehand.
     */
    var variant: String? = null

    override fun think() {
        var currentVariant = variant
        if (currentVariant == null) {
            currentVariant = "bone"
            variant = currentVariant
            val random = Random.Default
            if (random.nextFloat() < 0.1f) {
                variant = if (random.nextFloat() < 0.5f) "dinoSkull" else "helmet"
                currentVariant = variant
            }
        }
        // Any value other than the three named ones, including "bone", falls to the BoneDigDog
        // script.
        when (currentVariant) {
            "chest" -> {
                dog.direction = 1
                dog.currentLevelId = WalkLevel.LevelId.TREE
                dog.worldZ = dog.currentLevel.worldZ
                // With direction 1, and sign giving 1, x is -470 - 40 = -510.
                dog.worldX = -470.0f - DirectionMath.sign(dog.direction) * 40.0f
                add(ChestActivity())
                // Returns without endPlanning, unlike the other variants.
                return
            }
            "dinoSkull" -> add(DinoSkullActivity())
            "helmet" -> addPlayAnimation("scene/digs/makedonian_helm")
            else -> addScript(BoneDigDog())
        }
        endPlanning()
    }

    inner class ChestActivity : IdleTask("scene/digs/chest") {
        /**
         * Maps each of the five companion actions to its track, for example "open" to
         * "village/dog_chest_open".
         */
        private val chestSounds = chestActions.associateWith {
            SoundTrack("village/dog_chest_$it")
        }

        init {
            // Each track entry that starts gets its own completion hook, so every finished loop
            // stops all chest sounds.
            onEntry { entry -> entry.runOnComplete { onTrackFinished(entry) } }
            setEventListener { onChestEvent(it) }
        }

        private fun onTrackFinished(trackEntry: SpineTrackEntry) {
            for (entry in chestSounds.entries) {
                entry.value.stop()
            }
        }

        private fun onChestEvent(name: String) {
            // "chest_<action>" events play the matching chest sound
            if (name.startsWith("chest_")) {
                val action = name.substringAfter("chest_")
                // getValue throws if the event names an action outside the five-entry map, for
                // example "chest_lock".
                val sound = chestSounds.getValue(action)
                soundHelper.playSound(sound)
            }
            if (name == "snd") {
                // "snd" events pick a random dig sound name and load it with an ".ogg" suffix.
                val soundName = RandomUtil.pick(DogActor.digSounds)
                soundHelper.loadSound("$soundName.ogg")
            }
        }

        override fun finish() {
            super.finish()
            for (entry in chestSounds.entries) {
                // Tracks are let go only after the base finish has run.
                entry.value.dispose()
            }
        }
    }

    inner class DinoSkullActivity : IdleTask("scene/digs/dino_scull") {
        init {
            setEventListener { onSkullEvent(it) }
        }

        private fun onSkullEvent(name: String) {
            if (name == "snd") {
                val soundName = RandomUtil.pick(DogActor.digSounds)
                soundHelper.loadSound("$soundName.ogg")
            }
            if (name == "skull_jaw_drop") soundHelper.loadSound("village/skull_jaw_drop")
            // The bark is loaded with extra arguments false and 4.0, unlike the other sounds.
            if (name == "bark") soundHelper.loadSound("core/dog-05", false, 4.0f)
        }
    }

    companion object {
        private val chestActions = arrayOf("find", "key", "open", "close", "hide")
    }
}
