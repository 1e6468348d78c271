/*
 * Wraps an audio track as a function that sets its playback volume.
 */
package chat.inorivoice.android

import org.webrtc.AudioTrack

internal class AudioVolumeSetter(private val receiver: AudioTrack) : (Double) -> Unit {
    override fun invoke(volume: Double) { receiver.setVolume(volume) }
}
