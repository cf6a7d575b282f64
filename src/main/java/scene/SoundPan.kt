package scene

import app.script.SoundHelper
import sound.SoundTrack

/**
 * Keeps the track's pan and volume on the script's actor, as it moves.
 */
fun SoundHelper.syncPan(track: SoundTrack) = applyPanVolume(track)
