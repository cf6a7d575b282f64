/*
 * Plays one sound through a shared SoundPool. Almost every public entry point posts its real work
 * onto the platform audio queue, and each queued handler returns early once the track is released.
 * streamId holds the live stream, with 0 meaning none. playRequested remembers that playback is
 * wanted while loading is still under way, so onTaskFinished can start it later. Volume, pan and
 * bus changes all end in applyVolume, which sets clamped left and right gains and then re-applies
 * the pause state. Release removes the bus listener and stops the stream.
 */
package sound

import platform.Platform
import rs.core.task.Task
import android.media.SoundPool
import rs.core.event.EventListener

class PooledSound(
    private val pool: SoundPoolHolder,
    path: String
) : SoundTrack(path) {
    /**
     * This holds the id from SoundPool.play. SoundPool.play also returns 0 when it fails, so a
     * failed play looks the same as no stream.
     */
    private var streamId = 0
    var resourceId = -1
    /**
     * Set by startPlayback and cleared by cancelPlayback. It lets a load that finishes later still
     * start playback.
     */
    private var playRequested = false
    private var paused = false
    /**
     * Every change on the pool bus re-applies volume and pan, unless the track has already been
     * released.
     */
    private val eventListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isReleased) {
                return
            }
            onSoundEvent()
        }
    }

    private val soundPool: SoundPool
        get() = pool.soundPool

    init {
        // Registration is posted to the audio queue, the same queue where unregisterAndStop later
        // removes the listener.
        Platform.getAudioQueue().post {
            registerListener()
        }
    }

    private fun registerListener() {
        pool.bus.onChange.add(eventListener)
    }

    private fun onSoundEvent() {
        applyVolume()
    }

    override fun createLoadTask(): Task {
        Platform.getAudioQueue().flush()
        return LoadTask(pool, this, assetPath)
    }

    override fun onRelease() {
        // The pool is released only when needsRelease says so. Stopping the stream is always
        // queued.
        if (needsRelease()) {
            pool.release()
        }
        Platform.getAudioQueue().post {
            unregisterAndStop()
        }
    }

    private fun unregisterAndStop() {
        pool.bus.onChange.remove(eventListener)
        if (streamId != 0) {
            soundPool.stop(streamId)
            streamId = 0
        }
    }

    override fun onActivate() {
        Platform.getAudioQueue().post {
            startPlayback()
        }
    }

    /**
     * Playback starts at most once: it returns if an audible stream exists or was already
     * requested. If the load is unfinished, it starts the load and leaves playback to
     * onTaskFinished. A failed load keeps playRequested set but plays nothing.
     */
    private fun startPlayback() {
        if (isReleased) {
            return
        }
        if (isAudible && streamId != 0) {
            return
        }
        if (isAudible && playRequested) {
            return
        }
        playRequested = true
        if (!loadTask.isFinished()) {
            if (!loadTask.isRunning()) {
                loadTask.start()
            }
            return
        }
        if (!loadTask.isSuccess()) {
            return
        }
        updatePlayback()
    }

    private fun cancelPlayback() {
        if (isReleased) {
            return
        }
        if (!playRequested) {
            return
        }
        playRequested = false
        if (streamId != 0) {
            soundPool.stop(streamId)
            streamId = 0
        }
    }

    override fun onDeactivate() {
        Platform.getAudioQueue().post {
            cancelPlayback()
        }
    }

    /**
     * Only a successful load queues startIfRequested. That call plays only if playback was
     * requested and the track was not released meanwhile.
     */
    fun onTaskFinished(task: LoadTask) {
        if (task.isSuccess()) {
            Platform.getAudioQueue().post {
                startIfRequested()
            }
        }
    }

    private fun startIfRequested() {
        if (isReleased) {
            return
        }
        if (playRequested) {
            updatePlayback()
        }
    }

    override fun onVolumeChange(volume: Float) {
        Platform.getAudioQueue().post {
            refreshVolume()
        }
    }

    private fun refreshVolume() {
        if (isReleased) {
            return
        }
        applyVolume()
    }

    /**
     * Muting is carried out as pausing the stream, not as a volume change.
     */
    override fun setMuted(value: Boolean) {
        Platform.getAudioQueue().post {
            setPausedState(value)
        }
    }

    private fun setPausedState(value: Boolean) {
        if (isReleased) {
            return
        }
        if (paused == value) {
            return
        }
        setPaused(value)
        updatePauseState()
    }

    override fun setPan(pan: Float) {
        Platform.getAudioQueue().post {
            refreshPan()
        }
    }

    private fun refreshPan() {
        if (isReleased) {
            return
        }
        applyVolume()
    }

    private fun updatePlayback() {
        syncPlayState()
        if (paused && streamId != 0) {
            soundPool.pause(streamId)
        }
    }

    /**
     * For example, with pan 0, volume 0.5 and bus volume 1, each side gets (1-0)/2·0.5·2·1 = 0.5.
     * With pan 1 and volume 1, left gets 0 and right gets 2, which is clamped to 1. The factor 2
     * gives a centered pan full gain on both sides.
     */
    private fun applyVolume() {
        Platform.getAudioQueue().flush()
        // When playback is requested and audible, the stream is first started or stopped to match
        // the new volume, so setVolume below acts on the current stream.
        if (playRequested) {
            if (isAudible) {
                syncPlayState()
            }
        }
        var leftVolume = (1.0f - pan) / 2.0f * volume * 2.0f * pool.bus.volume
        if (leftVolume > 1.0f) {
            leftVolume = 1.0f
        } else if (leftVolume < 0.0f) {
            leftVolume = 0.0f
        }
        var rightVolume = (pan + 1.0f) / 2.0f * volume * 2.0f * pool.bus.volume
        if (rightVolume > 1.0f) {
            rightVolume = 1.0f
        } else if (rightVolume < 0.0f) {
            rightVolume = 0.0f
        }
        if (streamId != 0) {
            soundPool.setVolume(streamId, leftVolume, rightVolume)
        }
        updatePauseState()
    }

    private fun syncPlayState() {
        // Bus volume counts here only when pool.mode is 3. Otherwise the group factor is 1.
        var groupVolume = if (pool.mode == 3) pool.bus.volume else 1.0f
        // A near-silent group volume counts as muted.
        if (groupVolume < 0.02) {
            groupVolume = 0.0f
        }
        val shouldBeActive = volume * groupVolume > 0.0f
        val isActive = streamId != 0 && isAudible
        // The stream is started or stopped only when whether it should play differs from whether
        // it plays.
        if (shouldBeActive == isActive) {
            return
        }
        if (!shouldBeActive) {
            soundPool.stop(streamId)
            streamId = 0
            return
        }
        // These gains have no factor 2, unlike applyVolume. Pan 0 and volume 1 give 0.5 per side
        // until applyVolume next runs.
        val left = Math.min(1.0f, Math.max(0.0f, (1.0f - pan) / 2.0f * volume) * groupVolume)
        val right = Math.min(1.0f, Math.max(0.0f, (pan + 1.0f) / 2.0f * volume) * groupVolume)
        // Priority is 0, and loop and rate come from the track. If play returns 0, streamId stays
        // 0, so the next sync tries again.
        streamId = soundPool.play(resourceId, left, right, 0, loopMode, rate)
    }

    override fun setPaused(isPaused: Boolean) {
        // Repeated calls with the same value are ignored. Only a change pauses or resumes an
        // existing stream.
        if (paused == isPaused) {
            return
        }
        paused = isPaused
        if (isPaused) {
            if (streamId != 0) {
                soundPool.pause(streamId)
            }
        } else {
            if (streamId != 0) {
                soundPool.resume(streamId)
            }
        }
    }

    private fun updatePauseState() {
        if (pool.isSilenced) {
            return
        }
        // Pausing applies only while volume is above zero, and the whole step is skipped while the
        // pool is silenced.
        val shouldPause = paused && volume > 0.0f
        if (streamId != 0) {
            if (shouldPause) {
                soundPool.pause(streamId)
            } else {
                soundPool.resume(streamId)
            }
        }
    }
}
