/*
 * Captures device playback audio through a MediaProjection and publishes it as a mediasoup audio
 * producer, while passing every raw sample buffer to onSamples. start must run first. It registers
 * the projection in WebRtcAudioHooks, builds the WebRTC audio module and factory, checks the
 * router capabilities, opens the send transport through connect and produces the track.
 * awaitCapture then waits for the first non-empty samples or a capture failure. Recording errors
 * and transport closure report through stopped, and close releases every object one by one,
 * ignoring individual failures.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.projection.MediaProjection
import android.util.Log
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.SendTransport
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

class PlaybackAudioPublisher(
    private val context: Context,
    private val onSamples: (ByteArray, Int, Int) -> Unit,
    private val stopped: () -> Unit,
) : AutoCloseable {
    /**
     * Completed by the first non-empty sample buffer, or completed exceptionally by interrupted,
     * so awaitCapture either returns or throws.
     */
    private val firstSamples = CompletableDeferred<Unit>()
    /**
     * Set at the very start of start, so close still cleans up when start throws partway through.
     */
    private var projection: MediaProjection? = null
    private var factory: PeerConnectionFactory? = null
    private var audioDevice: JavaAudioDeviceModule? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var device: Device? = null
    private var transport: SendTransport? = null
    private var producer: Producer? = null

    suspend fun awaitCapture(capture: ScreenShareCapture) {
        // withTimeout throws TimeoutCancellationException if the wait exceeds 5 000 ms.
        withTimeout(5_000) { capture.awaitSignal(firstSamples) }
    }

    fun start(
        projection: MediaProjection,
        routerCapabilities: String,
        eglContext: EglBase.Context,
        connect: (Device) -> SendTransport,
    ) {
        // Only one publisher may own the shared hook at a time. A second start while a projection
        // is registered throws IllegalStateException before anything is built.
        check(WebRtcAudioHooks.projection == null)
        this.projection = projection
        WebRtcAudioHooks.projection = projection
        // Stereo 48 kHz input with hardware echo cancellation and noise suppression turned off, so
        // the playback signal is not processed.
        val module = JavaAudioDeviceModule.builder(context)
            .setAudioSource(18001)
            .setUseStereoInput(true)
            .setSampleRate(48_000)
            .setUseHardwareAcousticEchoCanceler(false)
            .setUseHardwareNoiseSuppressor(false)
            .setSamplesReadyCallback { samples ->
                if (samples.data.isNotEmpty()) firstSamples.complete(Unit)
                onSamples(samples.data, samples.sampleRate, samples.channelCount)
            }
            .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                override fun onWebRtcAudioRecordInitError(message: String) = interrupted("record initialization")
                override fun onWebRtcAudioRecordStartError(
                    code: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                    message: String,
                ) = interrupted("record start: $code")
                override fun onWebRtcAudioRecordError(message: String) = interrupted("record read")
            })
            .createAudioDeviceModule()
        audioDevice = module
        val factoryInstance = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglContext))
            .createPeerConnectionFactory()
        factory = factoryInstance
        // Each object is stored in its field as soon as it exists, so close can dispose of it if a
        // later step throws.
        val deviceInstance = Device(factoryInstance).also { device = it }
        try {
            deviceInstance.load(routerCapabilities)
            // Throws IllegalStateException when the router offers no audio codec this device can
            // send.
            check(deviceInstance.canProduce("audio")) { "No compatible device audio codec" }
        } catch (error: Exception) {
            // Only the exception class is logged. The error is then rethrown to the caller,
            // leaving already built objects for close.
            Log.w("InoriPlaybackAudio", "Playback capability negotiation failed (${error.javaClass.simpleName})")
            throw error
        }
        val transportInstance = connect(deviceInstance).also { transport = it }
        // Turns off software echo cancellation, noise suppression, gain control and high-pass
        // filtering, matching the disabled hardware effects.
        val constraints = MediaConstraints().apply {
            listOf("googEchoCancellation", "googNoiseSuppression", "googAutoGainControl", "googHighpassFilter").forEach {
                mandatory += MediaConstraints.KeyValuePair(it, "false")
            }
        }
        val audioSource = factoryInstance.createAudioSource(constraints).also { source = it }
        val audioTrack = factoryInstance.createAudioTrack("inori-device-playback", audioSource).also { track = it }
        // The codec options request stereo Opus with forward error correction, and a transport
        // close is handled like a capture error.
        producer = transportInstance.produce(
            object : Producer.Listener { override fun onTransportClose(producer: Producer) = interrupted("transport closed") },
            audioTrack,
            null,
            "{\"opusStereo\":true,\"opusFec\":true}",
            null,
            null,
        )
    }

    /**
     * May run more than once. completeExceptionally does nothing once firstSamples is done, but
     * stopped is called every time.
     */
    private fun interrupted(reason: String) {
        Log.w("InoriPlaybackAudio", "Playback capture interrupted ($reason)")
        firstSamples.completeExceptionally(IllegalStateException(screenShareText(context, "设备声音共享已中断。", "Device audio sharing was interrupted.")))
        stopped()
    }

    override fun close() {
        // Returns early when start never ran or close already ran, so repeated calls do nothing.
        if (projection == null) return
        // Wakes any awaitCapture still waiting, with a cancellation.
        firstSamples.cancel()
        // Each step is wrapped separately so one failure does not skip the rest. The track is
        // muted first, then producer, transport, track, source, device, factory and audio module
        // are released in that order.
        runCatching { track?.setEnabled(false) }
        runCatching { producer?.close() }
        runCatching { producer?.dispose() }
        runCatching { transport?.close() }
        runCatching { transport?.dispose() }
        runCatching { track?.dispose() }
        runCatching { source?.dispose() }
        runCatching { device?.dispose() }
        runCatching { factory?.dispose() }
        runCatching { audioDevice?.release() }
        // Clears the shared hook only while it still holds this projection, leaving another
        // publisher's registration in place.
        if (WebRtcAudioHooks.projection == projection) WebRtcAudioHooks.projection = null
        projection = null
    }
}
