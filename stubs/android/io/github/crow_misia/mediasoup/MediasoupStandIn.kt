/*
 * Stand-in for the mediasoup client (io.github.crow_misia.mediasoup, libmediasoup-android), which
 * is not served here and drives native WebRTC. Only the members the app calls, with the real names
 * and signatures. No media moves, but the listeners are called as the real client calls them: the
 * first produce or consume on a transport calls its listener's onConnect with local DTLS
 * parameters and then reports "connected"; produce calls onProduce and takes the returned id (an
 * audio track starts its factory's audio module recording); a consumed video gets blank frames;
 * close and dispose are tracked. Stats report no audio level, since nothing is measured.
 */
package io.github.crow_misia.mediasoup

import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.VideoFrame
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.blankI420
import org.webrtc.audio.JavaAudioDeviceModule

class Device(internal val peerConnectionFactory: PeerConnectionFactory) {
    private var capabilities: JSONObject? = null
    @Volatile private var disposed = false

    val loaded: Boolean get() = capabilities != null
    /** The router's capabilities this device was loaded with, as JSON. */
    val rtpCapabilities: String get() = checkNotNull(capabilities) { "Device not loaded" }.toString()

    fun load(routerRtpCapabilities: String) {
        check(!disposed) { "Device has been disposed." }
        capabilities = JSONObject(routerRtpCapabilities)
    }

    fun canProduce(kind: String): Boolean = codec(kind) != null

    internal fun codec(kind: String): JSONObject? {
        val codecs = capabilities?.optJSONArray("codecs") ?: return null
        return (0 until codecs.length()).map { codecs.getJSONObject(it) }.firstOrNull { it.optString("kind") == kind }
    }

    fun createSendTransport(listener: SendTransport.Listener, id: String, iceParameters: String, iceCandidates: String, dtlsParameters: String, sctpParameters: String? = null, appData: String? = null): SendTransport {
        check(loaded) { "Device not loaded" }
        return SendTransport(this, listener, id, appData.orEmpty())
    }

    fun createRecvTransport(listener: RecvTransport.Listener, id: String, iceParameters: String, iceCandidates: String, dtlsParameters: String, sctpParameters: String? = null, appData: String? = null): RecvTransport {
        check(loaded) { "Device not loaded" }
        return RecvTransport(this, listener, id, appData.orEmpty())
    }

    fun dispose() { disposed = true; capabilities = null }
}

abstract class Transport internal constructor(internal val device: Device, private val listener: Listener, val id: String, val appData: String) {
    interface Listener {
        fun onConnect(transport: Transport, dtlsParameters: String)
        fun onConnectionStateChange(transport: Transport, newState: String)
    }

    private var connected = false
    @Volatile var closed = false
        private set
    val stats: String get() = "[]"

    /** Like the real client, connects on first use: DTLS parameters go to the app, then ICE reports connected. */
    @Synchronized internal fun connectOnce() {
        check(!closed) { "Transport closed" }
        if (connected) return
        val dtls = JSONObject().put("role", "client").put("fingerprints", JSONArray().put(
            JSONObject().put("algorithm", "sha-256").put("value", UUID.randomUUID().toString().replace("-", "").uppercase().chunked(2).joinToString(":"))))
        listener.onConnect(this, dtls.toString())
        connected = true
        listener.onConnectionStateChange(this, "connected")
    }

    internal fun rtpParameters(kind: String): String {
        val codec = device.codec(kind) ?: JSONObject().put("mimeType", if (kind == "audio") "audio/opus" else "video/VP8")
        return JSONObject().put("mid", UUID.randomUUID().toString().take(8))
            .put("codecs", JSONArray().put(JSONObject(codec.toString()).put("payloadType", codec.optInt("preferredPayloadType", 100))))
            .put("encodings", JSONArray().put(JSONObject().put("ssrc", (Math.random() * Int.MAX_VALUE).toLong())))
            .toString()
    }

    fun close() {
        if (closed) return
        closed = true
        listener.onConnectionStateChange(this, "closed")
    }

    fun dispose() { closed = true }
}

class SendTransport internal constructor(device: Device, private val listener: Listener, id: String, appData: String) : Transport(device, listener, id, appData) {
    interface Listener : Transport.Listener {
        fun onProduce(transport: Transport, kind: String, rtpParameters: String, appData: String?): String
        fun onProduceData(transport: Transport, sctpStreamParameters: String, label: String, protocol: String, appData: String?): String
    }

    fun produce(
        listener: Producer.Listener,
        track: MediaStreamTrack,
        encodings: List<RtpParameters.Encoding>? = null,
        codecOptions: String? = null,
        codec: String? = null,
        appData: String? = null,
    ): Producer {
        connectOnce()
        val kind = track.kind()
        val parameters = rtpParameters(kind)
        val producerId = this.listener.onProduce(this, kind, parameters, appData)
        // As in WebRTC, a sending audio stream starts the audio module's recording.
        if (track is AudioTrack) (device.peerConnectionFactory.audioDeviceModule as? JavaAudioDeviceModule)?.startRecording()
        return Producer(producerId, kind, track, parameters, appData.orEmpty())
    }
}

class RecvTransport internal constructor(device: Device, listener: Listener, id: String, appData: String) : Transport(device, listener, id, appData) {
    interface Listener : Transport.Listener

    fun consume(listener: Consumer.Listener, id: String, producerId: String, kind: String, rtpParameters: String? = null, appData: String? = null): Consumer {
        connectOnce()
        if (kind == "audio") return Consumer(id, producerId, kind, AudioTrack("consumer-$id"), rtpParameters.orEmpty(), appData.orEmpty())
        // A consumed video's source gives a blank 1280x720 frame every 1/15 s, as the member's pictures would arrive,
        // until the consumer or this transport closes or the track is disposed.
        val source = VideoSource(true)
        val consumer = Consumer(id, producerId, kind, VideoTrack("consumer-$id", source), rtpParameters.orEmpty(), appData.orEmpty())
        val frames = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInConsumedVideo").apply { isDaemon = true } }
        frames.scheduleAtFixedRate({
            if (closed || consumer.closed || consumer.track.disposed) frames.shutdown()
            else source.capturerObserver.onFrameCaptured(VideoFrame(blankI420(1280, 720), 0, System.nanoTime()))
        }, 0, 1000L / 15, TimeUnit.MILLISECONDS)
        return consumer
    }
}

class Producer internal constructor(val id: String, val kind: String, track: MediaStreamTrack?, val rtpParameters: String, val appData: String) {
    interface Listener {
        fun onTransportClose(producer: Producer)
    }

    var track: MediaStreamTrack? = track
    @Volatile var closed = false
        private set
    @Volatile var paused = false
        private set
    val stats: String get() = "[]"
    fun pause() { paused = true }
    fun resume() { paused = false }
    fun close() { closed = true }
    fun dispose() { closed = true; track = null }
}

class Consumer internal constructor(val id: String, val producerId: String, val kind: String, val track: MediaStreamTrack, val rtpParameters: String, val appData: String) {
    interface Listener {
        fun onTransportClose(consumer: Consumer)
    }

    @Volatile var closed = false
        private set
    @Volatile var paused = true
        private set
    val stats: String get() = "[]"
    fun resume() { paused = false }
    fun pause() { paused = true }
    fun close() { closed = true }
    fun dispose() { closed = true }
}
