package audio

import sound.SoundHandle
import sound.SoundPoolHolder

/**
 * Makes the sounds of a landscape's sound source.
 */
object SoundLoader {
    /**
     * The sound of the file at path (under the landscape's sounds), not loaded or playing yet.
     */
    @JvmStatic
    fun load(source: SoundPoolHolder, path: String): SoundHandle = SoundHandle(source, path)
}
