package audio

import rs.core.task.Task

/**
 * A sound that is loaded before it plays: heard while it is activated, at its volume and pan, until
 * it is released. The player it plays through is its subclass's (createLoadTask and the on… and
 * set… calls).
 */
abstract class SoundTrack(val assetPath: String) {
    var isReleased = false
        private set

    /**
     * True from activate() to deactivate().
     */
    var isAudible = false
        private set

    /**
     * How often the sound plays again after its first time; -1 without end.
     */
    var loopMode = 0
    var rate = 1f

    var volume = 1f
        set(value) {
            if (field == value) {
                return
            }
            field = value
            setVolume2(value)
        }

    /**
     * -1 is all left, 1 all right.
     */
    var pan = 0f
        private set

    private val loadTaskHolder = lazy { createLoadTask() }

    /**
     * The task loading the sound, made at its first use.
     */
    val loadTask: Task by loadTaskHolder

    protected abstract fun createLoadTask(): Task

    /**
     * True when the sound was loaded, so releasing it lets its load go.
     */
    fun needsRelease(): Boolean = loadTaskHolder.isInitialized() && loadTask.isSuccess()

    fun activate() {
        isAudible = true
        onActivate()
    }

    fun deactivate() {
        isAudible = false
        onDeactivate()
    }

    /**
     * Lets the sound go: it plays no more.
     */
    fun release() {
        if (isReleased) {
            return
        }
        isReleased = true
        onRelease()
    }

    open fun setPan(pan: Float) {
        this.pan = pan
    }

    protected abstract fun onActivate()

    protected abstract fun onDeactivate()

    protected abstract fun onRelease()

    protected abstract fun setVolume2(v: Float)

    abstract fun setMuted(value: Boolean)
}
