/*
 * Toggles a camera video stream on an existing voice session. If a capturer is open, it is
 * released and the server is told the webcam is off. Otherwise a front-facing (or first) camera is
 * opened and fed into a WebRTC video source and track. The track is proven live by waiting up to
 * five seconds for a frame, then produced on the send transport. Each toggle runs inside
 * serialized with the caller's ticket and holds cameraBusy true on the main thread until a finally
 * resets it.
 */
package chat.inorivoice.android

import android.app.Application
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.SendTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class VoiceEngine(internal val app: Application, internal val lifecycle: VoiceLifecycle) {
    /**
     * Snapshotted at the start of a toggle; a later mismatch means the session changed, so late
     * state updates are skipped.
     */
    internal var activeTicket = 0L
    internal var factory: PeerConnectionFactory? = null
    internal var send: SendTransport? = null
    private var source: AudioSource? = null
    internal var track: AudioTrack? = null
    internal var camera: CameraVideoCapturer? = null
    private var cameraSource: VideoSource? = null
    private var cameraThread: SurfaceTextureHelper? = null
    internal var cameraTrack: VideoTrack? = null
    private var cameraProducer: Producer? = null
    /**
     * Bumped on every camera open, so the event handler of capturer 1 goes quiet once a second
     * open sets this to 2.
     */
    internal var cameraGeneration = 0L

    suspend fun toggleCamera(ticket: Long) {
        serialized(ticket) {
            withContext(Dispatchers.Main) { _state.update { it.copy(cameraBusy = true) } }
            try {
                try {
                    // An open capturer selects the turn-off path; returning early still runs the
                    // outer finally that clears cameraBusy.
                    if (camera != null) {
                        releaseCamera()
                        mediaMutate("voice.closeProducer", obj("kind" to "video"))
                        mediaMutate("voice.updateState", obj("webcamEnabled" to false))
                        return@serialized
                    }
                    // The factory and send transport must both exist before a camera can start.
                    val factory = factory ?: error("\u8bf7\u5148\u8fde\u63a5\u8bed\u97f3 / Connect to voice first")
                    val transport = send ?: error("\u8bed\u97f3\u5c1a\u672a\u5c31\u7eea / Voice is not ready")
                    // Camera2 is used when the device supports it, otherwise the Camera1
                    // enumerator.
                    val enumerator: CameraEnumerator =
                        if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(true)
                    // Prefer a front-facing camera, else take the first one listed.
                    val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                        ?: enumerator.deviceNames.firstOrNull()
                        ?: throw IllegalStateException("\u6ca1\u6709\u53ef\u7528\u6444\u50cf\u5934 / No camera available")
                    // The ticket and generation are captured here so the camera callbacks can
                    // compare against them later.
                    val sessionTicket = activeTicket
                    cameraGeneration += 1L
                    val generation = cameraGeneration
                    val captured = enumerator.createCapturer(device, object : CameraVideoCapturer.CameraEventsHandler {
                        // Only errors and disconnects count as losing the camera; freezes and
                        // lifecycle events are ignored.
                        override fun onCameraError(errorDescription: String?) = lost()
                        override fun onCameraDisconnected() = lost()
                        override fun onCameraFreezed(errorDescription: String?) = Unit
                        override fun onCameraOpening(cameraName: String?) = Unit
                        override fun onFirstFrameAvailable() = Unit
                        override fun onCameraClosed() = Unit

                        // Events from a camera of an earlier session or toggle are ignored.
                        private fun lost() {
                            if (activeTicket == sessionTicket && cameraGeneration == generation) {
                                _state.update { it.copy(webcamEnabled = false, cameraBusy = false) }
                            }
                        }
                    }) ?: throw IllegalStateException("\u65e0\u6cd5\u6253\u5f00\u6444\u50cf\u5934 / Cannot open camera")
                    camera = captured
                    cameraSource = factory.createVideoSource(false)
                    cameraThread = SurfaceTextureHelper.create("InoriCamera", egl.eglBaseContext)
                    // The capturer is initialized with the helper thread and the source's observer
                    // before capture starts, at 640x480 and 30 fps.
                    captured.initialize(cameraThread, app, cameraSource!!.capturerObserver)
                    captured.startCapture(640, 480, 30)
                    cameraTrack = factory.createVideoTrack("inori-camera", cameraSource)
                    // Wait for the first frame before producing, so a dead camera is reported.
                    val firstFrame = CompletableDeferred<Unit>()
                    // The sink fires on every frame, but completing an already completed deferred
                    // has no effect, so only the first frame matters.
                    val sink = VideoSink { firstFrame.complete(Unit) }
                    val videoTrack = cameraTrack!!
                    videoTrack.addSink(sink)
                    try {
                        // A null from the 5000 ms timeout becomes an error, and the finally
                        // detaches the sink on both outcomes.
                        withTimeoutOrNull(5000L) { firstFrame.await() }
                            ?: throw IllegalStateException("\u6444\u50cf\u5934\u6ca1\u6709\u4ea7\u751f\u753b\u9762 / Camera produced no frames")
                    } finally {
                        videoTrack.removeSink(sink)
                    }
                    // The ticket taken before the frame wait is checked here, before any producer
                    // is created.
                    lifecycle.check(sessionTicket)
                    cameraProducer = transport.produce(object : Producer.Listener {
                        override fun onTransportClose(producer: Producer) = Unit
                    }, cameraTrack!!)
                    mediaMutate("voice.updateState", obj("webcamEnabled" to true))
                    // The UI flags are set on the main thread, and only if the session ticket is
                    // unchanged.
                    withContext(Dispatchers.Main) {
                        if (activeTicket == sessionTicket) {
                            _state.update { it.copy(webcamEnabled = true, cameraMirrored = enumerator.isFrontFacing(device)) }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, cancellation included, releases the camera under NonCancellable
                    // so cleanup can still suspend. Only non-cancellation errors reset the camera
                    // state, and the exception is rethrown.
                    withContext(NonCancellable) { releaseCamera() }
                    if (e !is CancellationException) clearCameraState()
                    throw e
                }
            } finally {
                // NonCancellable plus Main lets the busy flag be cleared even when the coroutine
                // was cancelled.
                withContext(NonCancellable + Dispatchers.Main) { _state.update { it.copy(cameraBusy = false) } }
            }
        }
    }
}
