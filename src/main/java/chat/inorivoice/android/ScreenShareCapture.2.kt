/*
 * Captures the device screen through MediaProjection and WebRTC, sends it to a mediasoup transport
 * as one screen-kind video producer, and can also hold a projection alone for audio capture. A
 * start method brings up the foreground service, then the capturer, source and track, waits for
 * the first frame and, in the full path, produces on the transport. Stops from the system, the
 * service or the transport all go through one atomic flag, so onStopped fires at most once.
 * cancelCapture halts capture without freeing anything, and release tears down every native
 * object.
 */
package chat.inorivoice.android

import android.app.Application
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.SendTransport
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.selects.select
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class ScreenShareCapture(
    private val app: Application,
    private val quality: ScreenShareQuality,
    private val onStopped: () -> Unit,
    private val onResize: (Int, Int) -> Unit,
) {
    /**
     * Registered only on the audio-only projection in startAudioOnly and unregistered in release.
     */
    private val audioCallback =
        object : MediaProjection.Callback() {
            override fun onStop() = systemStopped()
        }
    /**
     * Set once by whichever stop path comes first, and read by requireActive and the resize paths.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Completed on any stop, so that awaitSignal can wake up early.
     */
    private val stopSignal = CompletableDeferred<Unit>()
    /**
     * Completed by the temporary sink in startVideo, or failed early by systemStopped.
     */
    private val firstFrame = CompletableDeferred<Unit>()

    // Older releases lack onCapturedContentResize, so display changes are watched separately.
    private val legacyDisplay =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            LegacyScreenShareDisplayMonitor(app) { width, height ->
                if (!stopped.get()) onResize(width, height)
            }
        } else {
            null
        }

    /**
     * An id recorded before the producer exists, so that getProducerId has an answer during setup.
     */
    @Volatile
    private var allocatedProducerId: String? = null

    @Volatile
    private var audioOnlyProjection: MediaProjection? = null
    private var source: VideoSource? = null
    private var texture: SurfaceTextureHelper? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var track: VideoTrack? = null
    private var producer: Producer? = null
    private var foreground: ScreenShareService.Lease? = null

    /**
     * The audio-only projection takes precedence over the capturer's projection.
     */
    val projection: MediaProjection? get() = audioOnlyProjection ?: capturer?.mediaProjection
    fun getProducerId(): String? = producer?.id ?: allocatedProducerId

    val recordingTrack: VideoTrack? get() = track

    fun noteProducerId(id: String) {
        allocatedProducerId = id
    }

    /**
     * Returns true only for the first caller. stopSignal is completed on every call, and later
     * completions are ignored.
     */
    private fun markStopped(): Boolean {
        val first = stopped.compareAndSet(false, true)
        stopSignal.complete(Unit)
        return first
    }

    /**
     * Stops capture but disposes nothing. It doesn't call onStopped, and because it sets the flag,
     * a later systemStopped returns early.
     */
    fun cancelCapture() {
        markStopped()
        legacyDisplay?.close()
        firstFrame.cancel()
        runCatching { track?.setEnabled(false) }
        runCatching { capturer?.stopCapture() }
        runCatching { audioOnlyProjection?.stop() }
    }

    /**
     * Runs only when this call is the first to mark the capture stopped.
     */
    private fun systemStopped() {
        if (!markStopped()) return
        legacyDisplay?.close()
        // Failing firstFrame makes the await in startVideo throw right away instead of waiting for
        // the timeout.
        firstFrame.completeExceptionally(
            IllegalStateException(
                screenShareText(
                    app,
                    "\u5c4f\u5e55\u5171\u4eab\u5df2\u505c\u6b62",
                    "Screen sharing stopped",
                ),
            ),
        )
        onStopped()
    }

    fun requireActive() {
        check(!stopped.get()) {
            screenShareText(app, "\u5c4f\u5e55\u5171\u4eab\u5df2\u505c\u6b62", "Screen sharing stopped")
        }
    }

    /**
     * Returns when the signal completes. If stopSignal wins the race, requireActive throws; the
     * final check also catches a stop that raced with the signal.
     */
    suspend fun awaitSignal(signal: Deferred<Unit>) {
        select<Unit> {
            stopSignal.onAwait {
                requireActive()
            }
            signal.onAwait { }
        }
        requireActive()
    }

    /**
     * If the service ends, systemStopped runs first so that onStopped still fires, then
     * cancelCapture stops the capturer.
     */
    private suspend fun startForeground(requestProjection: Boolean) {
        foreground =
            ScreenShareService.start(app, requestProjection) {
                systemStopped()
                cancelCapture()
            }
        requireActive()
    }

    /**
     * The foreground service must be running before the projection is obtained from the permission
     * result. A null projection throws from checkNotNull.
     */
    suspend fun startAudioOnly(permission: Intent) {
        startForeground(requestProjection = false)
        val mediaProjection =
            checkNotNull(
                app
                    .getSystemService(MediaProjectionManager::class.java)!!
                    .getMediaProjection(android.app.Activity.RESULT_OK, permission),
            )
        audioOnlyProjection = mediaProjection
        mediaProjection.registerCallback(audioCallback, Handler(Looper.getMainLooper()))
        requireActive()
    }

    /**
     * Produces a single encoding capped at the quality's bitrate and frame rate. If the transport
     * closes, the producer's listener treats that as a system stop.
     */
    suspend fun start(
        permission: Intent,
        factory: PeerConnectionFactory,
        transport: SendTransport,
        egl: EglBase,
    ) {
        startVideo(permission, factory, egl)
        transport.produce(
            listener = object : Producer.Listener {
                override fun onTransportClose(producer: Producer) = systemStopped()
            },
            track = checkNotNull(track),
            encodings =
                listOf(
                    RtpParameters.Encoding(null, true, 1.0).apply {
                        maxBitrateBps = quality.bitrate
                        maxFramerate = quality.fps
                    },
                ),
            appData = "{\"kind\":\"screen\"}",
        ).also { producer = it }
        requireActive()
    }

    /**
     * Order matters: the service, then the source, texture helper and capturer, then the track.
     * The sink and format are set up before startCapture, and the active check comes just before
     * it.
     */
    suspend fun startVideo(
        permission: Intent,
        factory: PeerConnectionFactory,
        egl: EglBase,
    ) {
        startForeground(requestProjection = true)
        val videoSource = factory.createVideoSource(true)
        source = videoSource
        val surface = SurfaceTextureHelper.create("InoriScreenShare", egl.eglBaseContext)
        texture = surface
        val screenCapturer =
            ScreenCapturerAndroid(
                permission,
                object : MediaProjection.Callback() {
                    override fun onStop() = systemStopped()

                    override fun onCapturedContentResize(width: Int, height: Int) {
                        if (stopped.get() || width <= 0 || height <= 0) return
                        onResize(width, height)
                    }
                },
            )
        capturer = screenCapturer
        screenCapturer.initialize(surface, app, videoSource.capturerObserver)
        val screenTrack = factory.createVideoTrack("inori-screen-share", videoSource)
        track = screenTrack
        // Temporary sink that only signals the arrival of the first frame.
        val frameSink = VideoSink { firstFrame.complete(Unit) }
        screenTrack.addSink(frameSink)
        try {
            // Falls back to the resources' display metrics when screenShareDisplaySize returns
            // null.
            val display =
                screenShareDisplaySize(app)
                    ?: run {
                        val metrics = app.resources.displayMetrics
                        ScreenShareDimensions(metrics.widthPixels, metrics.heightPixels)
                    }
            val size = screenShareDimensions(display.width, display.height, quality)
            videoSource.adaptOutputFormat(size.width, size.height, quality.fps)
            requireActive()
            screenCapturer.startCapture(size.width, size.height, quality.fps)
            legacyDisplay?.start(display)
            // Waits up to 8000 ms for the first frame. The sink is removed on both the failure
            // path and the success path.
            withTimeout(8_000) { firstFrame.await() }
        } catch (failure: Throwable) {
            track?.removeSink(frameSink)
            throw failure
        }
        track?.removeSink(frameSink)
        requireActive()
    }

    /**
     * Does nothing after a stop. The source's output format and the capture format both get the
     * same scaled size.
     */
    fun resize(width: Int, height: Int) {
        if (stopped.get()) return
        val size = screenShareDimensions(width, height, quality)
        source?.adaptOutputFormat(size.width, size.height, quality.fps)
        capturer?.changeCaptureFormat(size.width, size.height, quality.fps)
    }

    /**
     * Each step is wrapped in runCatching, so one failure doesn't skip the rest. The producer
     * closes before the track and source are disposed, and the foreground lease is returned last.
     */
    fun release() {
        markStopped()
        legacyDisplay?.close()
        firstFrame.cancel()
        runCatching { capturer?.stopCapture() }
        runCatching { audioOnlyProjection?.unregisterCallback(audioCallback) }
        runCatching { audioOnlyProjection?.stop() }
        audioOnlyProjection = null
        runCatching { producer?.close() }
        runCatching { producer?.dispose() }
        producer = null
        allocatedProducerId = null
        runCatching { capturer?.dispose() }
        capturer = null
        runCatching { track?.dispose() }
        track = null
        runCatching { source?.dispose() }
        source = null
        runCatching { texture?.dispose() }
        texture = null
        foreground?.let { ScreenShareService.release(it) }
        foreground = null
    }
}
