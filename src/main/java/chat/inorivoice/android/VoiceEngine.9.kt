/*
 * Tears down and reports failures for a voice session's camera, and starts screen sharing.
 * Session-bound work is keyed to a lifecycle ticket and run through serialized. Screen sharing
 * takes two steps: screenShareRequest records the ticket and own user id, and startScreenShare
 * later runs under that same ticket.
 */
package chat.inorivoice.android

import android.content.Intent
import io.github.crow_misia.mediasoup.Producer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.CameraVideoCapturer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// Camera handling (failure reporting, clearing its state, releasing its resources)
// and the entry points for starting a screen share.
class VoiceEngine(val ownUserId: () -> Int) {
    val scope = CoroutineScope(SupervisorJob())
    val lifecycle = VoiceLifecycle(scope)

    var camera: CameraVideoCapturer? = null
    /**
     * Incremented by releaseCamera; the generation passed to cameraFailed goes on unchanged to
     * onCameraFailure.
     */
    var cameraGeneration = 0L
    private var cameraProducer: Producer? = null
    private var cameraSource: VideoSource? = null
    private var cameraThread: SurfaceTextureHelper? = null
    var cameraTrack: VideoTrack? = null
    var current = 0

    fun cameraFailed(ticket: Long, generation: Long, description: String) {
        // Work is launched on scope, so cameraFailed returns at once and its callers never wait on
        // the ticket check.
        scope.launch {
            // Ignore failures reported for a voice session that is no longer current.
            if (!lifecycle.current(ticket)) return@launch
            serialized(ticket) { onCameraFailure(generation, description) }
        }
    }

    suspend fun clearCameraState() {
        runCatching {
            // Both updates share one 3000 ms budget, and any timeout or failure is recorded rather
            // than thrown, so callers always continue.
            withTimeout(3000L) {
                mediaMutate("voice.closeProducer", obj("kind" to "video"))
                mediaMutate("voice.updateState", obj("webcamEnabled" to false))
            }
        }.exceptionOrNull()?.let { DiagnosticLog.record("camera-state", it) }
    }

    suspend fun releaseCamera() {
        // Invalidate any callbacks that still refer to the previous camera.
        cameraGeneration += 1L
        clearVideo(cameraTrack)
        // Only setCameraOn moves to the main dispatcher; the disposal below runs back on the
        // caller's context.
        withContext(Dispatchers.Main) { setCameraOn(false) }
        // Each release step is attempted independently; failures are ignored.
        runCatching { camera?.stopCapture() }
        runCatching { cameraProducer?.close() }
        runCatching { cameraProducer?.dispose() }
        // Each field is cleared after its attempt, so a second releaseCamera call finds nulls and
        // skips every step.
        cameraProducer = null
        runCatching { camera?.dispose() }
        camera = null
        runCatching { cameraTrack?.dispose() }
        cameraTrack = null
        runCatching { cameraSource?.dispose() }
        cameraSource = null
        runCatching { cameraThread?.dispose() }
        cameraThread = null
    }

    /**
     * Returns the Job produced by stop(true), so callers can wait on it.
     */
    fun close(): Job = stop(true)

    internal fun screenShareRequest(channelId: Int): ScreenShareRequest =
        ScreenShareRequest(lifecycle.ticket(), channelId, ownUserId())

    internal suspend fun startScreenShare(
        request: ScreenShareRequest,
        permission: Intent,
        quality: ScreenShareQuality,
        mode: ScreenShareMode = ScreenShareMode.SCREEN,
        advanced: Boolean = false,
        preference: ScreenSharePreference = ScreenSharePreference.SDK_DEFAULT,
    ) {
        serialized(request.voiceTicket) {
            // mode and advanced are passed ahead of quality and permission here.
            startScreenShareLocked(request, mode, advanced, quality, permission, preference)
        }
    }
}
