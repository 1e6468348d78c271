/*
 * Stand-in for the org.webrtc classes of the WebRTC Android SDK (io.github.webrtc-sdk:android),
 * whose real classes are JNI wrappers over native libraries that cannot load here. Only the
 * members the app calls, with the real names and signatures. No media is sent: tracks keep their
 * enabled flag, volume and sinks; a video source hands every frame its capturer observer receives
 * to the sinks of its tracks; the camera capturer delivers blank frames while capturing; the
 * factory's audio module records once an audio track is produced (audio/JavaAudioDeviceModule.kt). The
 * plain Java types VideoFrame, VideoSink, CapturerObserver and MediaConstraints are the real ones.
 */
package org.webrtc

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.webrtc.audio.AudioDeviceModule

open class MediaStreamTrack internal constructor(private val id: String, private val kind: String) {
    @Volatile private var enabled = true
    @Volatile internal var disposed = false
    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    open fun dispose() { disposed = true }

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND) {
    /** The playback gain last set, 0..10 as in the real track. */
    @Volatile var volume = 1.0
        private set
    fun setVolume(volume: Double) { this.volume = volume }
}

class VideoTrack internal constructor(id: String, private val source: VideoSource?) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = CopyOnWriteArrayList<VideoSink>()
    init { source?.tracks?.add(this) }
    fun addSink(sink: VideoSink) { if (sink !in sinks) sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
    internal fun deliver(frame: VideoFrame) { if (enabled()) sinks.forEach { it.onFrame(frame) } }
    override fun dispose() { sinks.clear(); source?.tracks?.remove(this); super.dispose() }
}

open class MediaSource internal constructor() {
    open fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor(val isScreencast: Boolean) : MediaSource() {
    internal val tracks = CopyOnWriteArrayList<VideoTrack>()
    /** The output format last asked for, as width, height and frame rate. */
    @Volatile var outputFormat: Triple<Int, Int, Int>? = null
        private set
    fun adaptOutputFormat(width: Int, height: Int, fps: Int) { outputFormat = Triple(width, height, fps) }
    /** Frames a capturer reports here reach every sink of the tracks made from this source. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) { tracks.forEach { it.deliver(frame) } }
    }
}

interface EglBase {
    interface Context { val nativeEglContext: Long }
    val eglBaseContext: Context
    fun release()

    companion object {
        /** The config attribute lists of the real EglBase: RGB888 plain, and recordable for a MediaCodec surface. */
        @JvmField val CONFIG_PLAIN = intArrayOf(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038)
        @JvmField val CONFIG_RECORDABLE = intArrayOf(0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3142, 1, 0x3038)
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context { override val nativeEglContext = 0L }
            override fun release() {}
        }
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory {
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = null
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = emptyArray()
}

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory {
    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = null
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = emptyArray()
}

class PeerConnectionFactory private constructor(internal val audioDeviceModule: AudioDeviceModule?) {
    private val ids = AtomicInteger()
    @Volatile private var disposed = false

    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun setNativeLibraryName(name: String): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }
        companion object { @JvmStatic fun builder(context: Context): Builder = Builder(context) }
    }

    class Builder internal constructor() {
        private var audioDeviceModule: AudioDeviceModule? = null
        fun setAudioDeviceModule(module: AudioDeviceModule?): Builder = apply { audioDeviceModule = module }
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?): Builder = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory(audioDeviceModule)
    }

    fun createAudioSource(constraints: MediaConstraints?): AudioSource { check(!disposed); return AudioSource() }
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack { check(!disposed); return AudioTrack(id) }
    fun createVideoSource(isScreencast: Boolean): VideoSource { check(!disposed); return VideoSource(isScreencast) }
    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack { check(!disposed); return VideoTrack(id, source) }
    fun dispose() { disposed = true }
    internal fun nextId(prefix: String) = "$prefix-${ids.incrementAndGet()}"

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder(): Builder = Builder()
    }
}

class SurfaceTextureHelper private constructor(val name: String) {
    @Volatile internal var disposed = false
    fun dispose() { disposed = true }

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}

interface VideoCapturer {
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    @Throws(InterruptedException::class) fun stopCapture()
    fun dispose()
    val isScreencast: Boolean
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String?)
        fun onCameraOpening(cameraName: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}

/** Lists the cameras android.hardware.Camera reports, as the real Camera1Enumerator does. */
@Suppress("DEPRECATION")
class Camera1Enumerator(private val captureToTexture: Boolean = true) : CameraEnumerator {
    private fun info(name: String) = android.hardware.Camera.CameraInfo().also {
        android.hardware.Camera.getCameraInfo(deviceNames.indexOf(name).coerceAtLeast(0), it)
    }
    override val deviceNames: Array<String>
        get() = Array(android.hardware.Camera.getNumberOfCameras()) { index ->
            val info = android.hardware.Camera.CameraInfo().also { android.hardware.Camera.getCameraInfo(index, it) }
            val facing = if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) "front" else "back"
            "Camera $index, Facing $facing, Orientation ${info.orientation}"
        }
    override fun isFrontFacing(deviceName: String) = deviceName in deviceNames && info(deviceName).facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        StandInCameraCapturer(deviceName, eventsHandler)
}

/** Camera2 is reported unsupported here, so callers fall back to Camera1Enumerator. */
class Camera2Enumerator(private val context: Context) : CameraEnumerator by Camera1Enumerator() {
    companion object { @JvmStatic fun isSupported(context: Context): Boolean = false }
}

/** Opens nothing; while capturing it hands a blank frame to the observer every 1/framerate s. */
private class StandInCameraCapturer(
    private val name: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var timer: ScheduledExecutorService? = null
    override val isScreencast = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, context: Context?, capturerObserver: CapturerObserver?) {
        observer = capturerObserver
    }

    @Synchronized override fun startCapture(width: Int, height: Int, framerate: Int) {
        val target = observer ?: return
        events?.onCameraOpening(name)
        target.onCapturerStarted(true)
        var first = true
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInCamera").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({
                if (first) { first = false; events?.onFirstFrameAvailable() }
                target.onFrameCaptured(VideoFrame(BlankBuffer(width, height), 0, System.nanoTime()))
            }, 0, 1000L / framerate.coerceAtLeast(1), TimeUnit.MILLISECONDS)
        }
    }

    @Synchronized override fun stopCapture() {
        timer?.shutdownNow()
        timer = null
        observer?.onCapturerStopped()
        events?.onCameraClosed()
    }

    override fun dispose() { stopCapture() }
}

private class BlankBuffer(private val width: Int, private val height: Int) : VideoFrame.Buffer {
    override fun getWidth() = width
    override fun getHeight() = height
    override fun toI420(): VideoFrame.I420Buffer? = null
    override fun retain() {}
    override fun release() {}
    override fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): VideoFrame.Buffer = BlankBuffer(scaleWidth, scaleHeight)
}
