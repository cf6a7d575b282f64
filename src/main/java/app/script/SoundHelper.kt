/*
 * Starts sound tracks with pan and volume taken from where the actor is on the stage. Every load
 * or play method ends in playSound, which sets pan and volume through applyPanVolume, then the
 * repeat count, and then starts the track, so a track is shaped once, when it starts. The
 * scheduled variants get the thread controller when they are called and throw
 * IllegalStateException if there is none. Their load runs after the delay, so pan and volume
 * follow where the actor is when the timer fires.
 */
package app.script

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

import base.UnitResult

import math.Geometry
import geom.Vector2

import sound.SoundTrack

import spine.actor.SpineActor

import threading.Threads

class SoundHelper(private val script: ScriptSpineActor) {
    /**
     * Builds the track from path and starts it at once; the returned track is already playing.
     */
    fun loadSound(path: String, loop: Boolean = false, volume: Float = 1f): SoundTrack {
        val track = SoundTrack(path)
        playSound(track, loop, volume)
        return track
    }

    /**
     * Plays the sound file at the actor's place, at most at maxGain.
     */
    fun playFileSound(file: String, maxGain: Float = 1f) {
        loadSound(file, false, maxGain)
    }

    fun playSound(name: String) {
        loadSound(name)
    }

    /**
     * Pan and volume are applied before play, so the track starts already shaped; a looping track
     * keeps the values from its start.
     */
    fun playSound(sound: SoundTrack, loop: Boolean = false, volume: Float = 1f): Unit {
        applyPanVolume(sound, volume)
        sound.setRepeatCount(if (loop) -1 else 0)
        sound.play()
    }

    fun play(sound: SoundTrack, volume: Float = 1f) {
        playSound(sound, false, volume)
    }

    fun scheduleSound(
        delay: Long,
        path: String,
        loop: Boolean,
        volume: Float
    ) {
        val thread = Threads.getThreadController()
            ?: throw IllegalStateException("Required value was null.")
        thread.setTimeout(
            { loadSound(path, loop, volume); UnitResult.INSTANCE },
            delay
        )
    }

    /**
     * Works like loadSound, but the file is read from under village/ and the track is named by the
     * bare name, so name x loads village/x and gets the name x.
     */
    fun loadVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundTrack {
        val track = SoundTrack("village/$name")
        track.setName(name)
        playSound(track, loop, volume)
        return track
    }

    fun scheduleVillageSound(delay: Long, name: String, loop: Boolean = false) {
        val thread = Threads.getThreadController()
            ?: throw IllegalStateException("Required value was null.")
        thread.setTimeout({ loadVillageSound(name, loop); UnitResult.INSTANCE }, delay)
    }

    private fun getPlayer(): SpineActor {
        return script.actor
    }

    // Pans by the actor's position on screen; volume falls off with depth and with distance from the middle
    fun applyPanVolume(sound: SoundTrack, maxVolume: Float = 1f) {
        val global = script.actorContainer.localToGlobal(
            Vector2(getPlayer().getScreenX(), getPlayer().getScreenY())
        )
        val globalX = global.getData()[0]
        val pan = (globalX / script.landscapeView.getStage().getWidth()) * 2f - 1f
        // Example: an actor a quarter of the way across the stage gives pan -0.5, so volume starts
        // at exp(-0.5) times 0.5, about 0.30 of maxVolume. A world z of 740 or less leaves that
        // unchanged, while a z of 1240 multiplies it by exp(-1), about 0.37.
        var volume = exp(-abs(pan)) * maxVolume * 0.5f * exp(-max(getPlayer().getWorldZ() - 740f, 0f) / 500f)
        // Reads the landscape's view and throws on a null view; the clamp below affects only the
        // pan, because volume already used the unclamped value.
        val screenFraction = getPlayer().getScreenX() / (getPlayer().getLandscape().view!!.getScreenWidth() * 1f)
        volume *= Geometry.Companion.falloff(abs(screenFraction - 0.5f), 0.65f, 0.5f)
        sound.setPan(min(max(pan, -1f), 1f))
        sound.setVolume(volume)
    }
}
