/*
 * Holds the voice engine's screen-share state and tears a share down in a fixed order. The local
 * capture is released first, then each remote resource is closed in turn, and every remote step
 * has its own three-second timeout.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeout

class VoiceEngine {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal var screenAudioId: String? = null
    internal var screenAudioTransportId: String? = null
    /**
     * Volatile so that a capture set on one thread is seen by the thread that stops the share.
     */
    @Volatile internal var screenCapture: ScreenShareCapture? = null

    // Stops screen sharing: releases the local capture, then closes the screen audio producer,
    // its transport and the screen producer, logging any failure.
    internal suspend fun stopScreenShareInternal() {
        // A null capture means no share is active, so the method does nothing.
        val capture = screenCapture ?: return
        // These are read before releaseScreenShare runs, so the close calls use the ids held on
        // entry.
        val producerId = capture.producerId
        val audioId = screenAudioId
        val audioTransportId = screenAudioTransportId
        releaseScreenShare()
        if (audioId != null) {
            runCatching {
                // Each remote step is wrapped on its own, so a failure or timeout is logged and
                // the later steps still run.
                withTimeout(3_000) {
                    mediaMutate("voice.closeProducer", obj("kind" to "screen_audio", "producerId" to audioId))
                }
            }.onFailure { DiagnosticLog.record("device-share-stop", it) }
        }
        if (!audioTransportId.isNullOrBlank()) {
            runCatching {
                withTimeout(3_000) {
                    mediaMutate(
                        "voice.closeScreenAudioTransport",
                        obj("transportId" to audioTransportId),
                    )
                }
            }.onFailure { DiagnosticLog.record("device-share-transport-stop", it) }
        }
        producerId ?: return
        runCatching {
            withTimeout(3_000) {
                mediaMutate("voice.closeProducer", obj("kind" to "screen", "producerId" to producerId))
                // This shares the timeout block with the close above, so if that close fails, the
                // state update is skipped.
                mediaMutate("voice.updateState", obj("sharingScreen" to false))
            }
        }.onFailure { DiagnosticLog.record("screen-share-stop", it) }
    }
}
