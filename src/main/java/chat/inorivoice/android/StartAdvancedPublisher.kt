/*
 * Waits for the publisher to join, then sizes output to the display with a 1280x720 fallback and
 * publishes the recording track. On Android Q or later it also publishes projection audio if
 * requested. It returns once the publisher signals ready.
 */
package chat.inorivoice.android

import android.os.Build

internal suspend fun VoiceEngine.startAdvancedPublisher(
    capture: ScreenShareCapture,
    publisher: AgoraScreenMedia.Publisher,
    captureAudio: Boolean,
) {
    // Resize to the display size before publishing the recording track.
    capture.awaitSignal(publisher.joined)
    val dimensions = screenShareDisplaySize(app)
    publisher.resize(dimensions ?: ScreenShareDimensions(1280, 720))
    publisher.publish(checkNotNull(capture.recordingTrack))
    if (captureAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        publisher.publishAudio(checkNotNull(capture.projection)) { data, byteCount, sampleRate ->
            runCatching { recordingPlayback?.invoke(data, byteCount, sampleRate) }
        }
        publisher.awaitAudio(capture)
    }
    capture.awaitSignal(publisher.ready)
}
