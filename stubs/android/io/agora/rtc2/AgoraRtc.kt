/*
 * Stand-in for the io.agora.rtc2 engine of the Agora RTC SDK (io.agora.rtc:full-sdk), a JNI wrapper
 * over native libraries that cannot load here. Only the members the app calls, with the real names
 * and signatures. Agora's network is stood in by a small route of the chat server stand-in (stubs/server, at the
 * app's origin), so connections on different devices meet: every 200 ms each joined connection tells it its state
 * and hears the others' on the same app id and channel. The handlers are called on the engine's callback thread as
 * the real engine calls them: join success and connected, a broadcaster's joins and leaves to everyone in the
 * channel, publish state 3 once a custom video track is published, remote video state 1/2 when a subscribed stream
 * starts and its first frame is decoded and 0 when it stops, and local and remote video stats every two seconds.
 * The frames a broadcaster pushes are counted and told to the channel; a member that unmuted its video gets as many
 * blank frames of their size at its frame observer. No media is encoded; stats count the frames that passed.
 */
package io.agora.rtc2

import android.content.Context
import io.agora.base.JavaI420Buffer
import io.agora.base.VideoFrame
import io.agora.rtc2.audio.AudioTrackConfig
import io.agora.rtc2.video.IVideoFrameObserver
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object Constants {
    const val CHANNEL_PROFILE_LIVE_BROADCASTING = 1
    const val CLIENT_ROLE_BROADCASTER = 1
    const val CLIENT_ROLE_AUDIENCE = 2
    const val CONNECTION_STATE_DISCONNECTED = 1
    const val CONNECTION_STATE_CONNECTING = 2
    const val CONNECTION_STATE_CONNECTED = 3
    const val CONNECTION_STATE_FAILED = 5
    const val ERR_INVALID_ARGUMENT = 2
    const val ERR_NOT_READY = 3
    const val ERR_REFUSED = 5
    const val ERR_NOT_INITIALIZED = 7

    enum class LogLevel(private val value: Int) {
        LOG_LEVEL_NONE(0), LOG_LEVEL_INFO(1), LOG_LEVEL_WARN(2), LOG_LEVEL_ERROR(4), LOG_LEVEL_FATAL(8);
        companion object { @JvmStatic fun getValue(level: LogLevel): Int = level.value }
    }
    enum class BytesPerSample { TWO_BYTES_PER_SAMPLE }
    enum class AudioTrackType { AUDIO_TRACK_MIXABLE, AUDIO_TRACK_DIRECT }
    enum class VideoSourceType { VIDEO_SOURCE_CAMERA_PRIMARY, VIDEO_SOURCE_SCREEN_PRIMARY, VIDEO_SOURCE_CUSTOM, VIDEO_SOURCE_REMOTE }
}

class RtcEngineConfig {
    class LogConfig { @JvmField var level = 1 }
    @JvmField var mContext: Context? = null
    @JvmField var mAppId: String? = null
    @JvmField var mChannelProfile = 0
    @JvmField var mAutoRegisterAgoraExtensions = true
    @JvmField var mLogConfig: LogConfig? = null
}

class RtcConnection(@JvmField var channelId: String?, @JvmField var localUid: Int)

class ChannelMediaOptions {
    @JvmField var channelProfile: Int? = null
    @JvmField var clientRoleType: Int? = null
    @JvmField var token: String? = null
    @JvmField var publishCameraTrack: Boolean? = null
    @JvmField var publishMicrophoneTrack: Boolean? = null
    @JvmField var publishScreenCaptureVideo: Boolean? = null
    @JvmField var publishScreenCaptureAudio: Boolean? = null
    @JvmField var publishCustomVideoTrack: Boolean? = null
    @JvmField var customVideoTrackId: Int? = null
    @JvmField var publishCustomAudioTrack: Boolean? = null
    @JvmField var publishCustomAudioTrackId: Int? = null
    @JvmField var autoSubscribeAudio: Boolean? = null
    @JvmField var autoSubscribeVideo: Boolean? = null
    @JvmField var enableAudioRecordingOrPlayout: Boolean? = null
}

abstract class IRtcEngineEventHandler {
    class LocalVideoStats { @JvmField var uid = 0; @JvmField var sentBitrate = 0; @JvmField var sentFrameRate = 0; @JvmField var txPacketLossRate = 0 }
    class RemoteVideoStats { @JvmField var uid = 0; @JvmField var receivedBitrate = 0; @JvmField var decoderOutputFrameRate = 0; @JvmField var packetLossRate = 0 }

    open fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {}
    open fun onUserJoined(uid: Int, elapsed: Int) {}
    open fun onUserOffline(uid: Int, reason: Int) {}
    open fun onConnectionStateChanged(state: Int, reason: Int) {}
    open fun onRequestToken() {}
    open fun onFirstLocalVideoFramePublished(source: Constants.VideoSourceType?, elapsed: Int) {}
    open fun onVideoPublishStateChanged(source: Constants.VideoSourceType?, channel: String?, oldState: Int, newState: Int, elapseSinceLastState: Int) {}
    open fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {}
    open fun onLocalVideoStats(source: Constants.VideoSourceType?, stats: LocalVideoStats?) {}
    open fun onRemoteVideoStats(stats: RemoteVideoStats?) {}
}

abstract class RtcEngine {
    abstract fun enableVideo(): Int
    abstract fun registerVideoFrameObserver(observer: IVideoFrameObserver?): Int
    abstract fun createCustomVideoTrack(): Int
    abstract fun destroyCustomVideoTrack(videoTrackId: Int): Int
    abstract fun createCustomAudioTrack(trackType: Constants.AudioTrackType, config: AudioTrackConfig): Int
    abstract fun destroyCustomAudioTrack(trackId: Int): Int
    abstract val currentMonotonicTimeInMs: Long
    abstract fun pushExternalVideoFrameById(frame: VideoFrame, videoTrackId: Int): Int
    abstract fun pushExternalAudioFrame(data: ByteBuffer, timestamp: Long, sampleRate: Int, channels: Int, bytesPerSample: Constants.BytesPerSample, trackId: Int): Int

    companion object {
        private var instance: StandInEngine? = null

        /** One engine per process, as in the SDK: a second create returns the first. */
        @JvmStatic @Synchronized fun create(config: RtcEngineConfig): RtcEngine {
            require(!config.mAppId.isNullOrBlank() && config.mContext != null) { "invalid app id or context" }
            return instance ?: StandInEngine(config.mAppId!!).also { instance = it }
        }

        @JvmStatic @Synchronized fun destroy() {
            instance?.destroy()
            instance = null
        }
    }
}

abstract class RtcEngineEx : RtcEngine() {
    abstract fun joinChannelEx(token: String?, connection: RtcConnection, options: ChannelMediaOptions, eventHandler: IRtcEngineEventHandler): Int
    abstract fun updateChannelMediaOptionsEx(options: ChannelMediaOptions, connection: RtcConnection): Int
    abstract fun leaveChannelEx(connection: RtcConnection): Int
    abstract fun setVideoEncoderConfigurationEx(config: VideoEncoderConfiguration, connection: RtcConnection): Int
    abstract fun muteRemoteVideoStreamEx(uid: Int, muted: Boolean, connection: RtcConnection): Int
    abstract fun muteRemoteAudioStreamEx(uid: Int, muted: Boolean, connection: RtcConnection): Int
    abstract fun adjustUserPlaybackSignalVolumeEx(uid: Int, volume: Int, connection: RtcConnection): Int
}

/** A subscription to a remote broadcaster's video: whether a frame was decoded, the frames of the window, and its frame count as last heard. */
private class Subscription { val decoded = AtomicBoolean(false); val window = AtomicInteger(); @Volatile var frames = -1 }

/** One connection joined on this device. */
private class Member(val appId: String, val connection: RtcConnection, val options: ChannelMediaOptions, val handler: IRtcEngineEventHandler) {
    val channel: String get() = connection.channelId.orEmpty()
    val uid: Int get() = connection.localUid
    val broadcaster: Boolean get() = options.clientRoleType == Constants.CLIENT_ROLE_BROADCASTER
    val publishesVideo: Boolean get() = broadcaster && options.publishCustomVideoTrack == true
    @Volatile var encoder = VideoEncoderConfiguration()
    val published = AtomicBoolean(false)
    val sent = AtomicInteger()
    /** Frames pushed since joining, and the size of the last. */
    val pushed = AtomicInteger()
    @Volatile var size = 0 to 0
    /** The channel's other connections as the network last told them, by uid. */
    @Volatile var peers = mapOf<Int, JSONObject>()
    val videoFrom = ConcurrentHashMap<Int, Subscription>()
    val audioFrom: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    /** This connection as the others are told of it. */
    fun state() = JSONObject().put("uid", uid).put("broadcaster", broadcaster).put("frames", pushed.get())
        .put("width", size.first).put("height", size.second).put("bitrate", encoder.bitrate)
}

/**
 * Agora's network between devices, stood in by the chat server stand-in at the app's origin (POST /agora/<appId>/<channel>):
 * tells it [state] of [member]'s connection and gives back the channel's other connections, or null when it can't be reached.
 */
private fun exchange(member: Member, state: JSONObject): Map<Int, JSONObject>? = runCatching {
    fun part(text: String) = URLEncoder.encode(text, "UTF-8")
    val http = URL("${System.getProperty("inori.origin")}/agora/${part(member.appId)}/${part(member.channel)}").openConnection() as HttpURLConnection
    http.requestMethod = "POST"
    http.doOutput = true
    http.connectTimeout = 2_000
    http.readTimeout = 2_000
    http.outputStream.use { it.write(state.toString().toByteArray()) }
    val others = JSONObject(http.inputStream.use { it.readBytes().decodeToString() }).getJSONArray("members")
    (0 until others.length()).map { others.getJSONObject(it) }.associateBy { it.getInt("uid") }
}.getOrNull()

/** A blank I420 picture of the given size, as a remote frame. */
private fun blankFrame(width: Int, height: Int): VideoFrame {
    val chroma = (width + 1) / 2
    val rows = (height + 1) / 2
    val buffer = JavaI420Buffer.wrap(width, height, ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(chroma * rows), chroma, ByteBuffer.allocateDirect(chroma * rows), chroma, null)
    return VideoFrame(buffer, 0, System.nanoTime())
}

private class StandInEngine(private val appId: String) : RtcEngineEx() {
    private val callbacks = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInAgoraCallbacks").apply { isDaemon = true } }
    private val ids = AtomicInteger()
    private val videoTracks: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val audioTracks: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val joined = CopyOnWriteArrayList<Member>()
    @Volatile private var videoEnabled = false
    @Volatile private var observer: IVideoFrameObserver? = null
    @Volatile private var destroyed = false

    init {
        callbacks.scheduleAtFixedRate({ reportStats() }, 2, 2, TimeUnit.SECONDS)
        callbacks.scheduleWithFixedDelay({ runCatching { sync() } }, 200, 200, TimeUnit.MILLISECONDS)
    }

    private fun member(connection: RtcConnection) = joined.firstOrNull { it.channel == connection.channelId && it.uid == connection.localUid }
    private fun post(block: () -> Unit) { if (!destroyed) callbacks.execute { runCatching(block) } }

    override fun enableVideo(): Int { videoEnabled = true; return 0 }
    override fun registerVideoFrameObserver(observer: IVideoFrameObserver?): Int { this.observer = observer; return 0 }
    override fun createCustomVideoTrack(): Int = ids.incrementAndGet().also { videoTracks += it }
    override fun destroyCustomVideoTrack(videoTrackId: Int): Int = if (videoTracks.remove(videoTrackId)) 0 else -Constants.ERR_INVALID_ARGUMENT
    override fun createCustomAudioTrack(trackType: Constants.AudioTrackType, config: AudioTrackConfig): Int = ids.incrementAndGet().also { audioTracks += it }
    override fun destroyCustomAudioTrack(trackId: Int): Int = if (audioTracks.remove(trackId)) 0 else -Constants.ERR_INVALID_ARGUMENT
    override val currentMonotonicTimeInMs: Long get() = System.nanoTime() / 1_000_000

    override fun joinChannelEx(token: String?, connection: RtcConnection, options: ChannelMediaOptions, eventHandler: IRtcEngineEventHandler): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        if (token.isNullOrBlank() || connection.channelId.isNullOrBlank()) return -Constants.ERR_INVALID_ARGUMENT
        if (member(connection) != null) return -Constants.ERR_REFUSED
        val member = Member(appId, RtcConnection(connection.channelId, connection.localUid), options, eventHandler)
        joined += member
        post {
            eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, 0)
            eventHandler.onJoinChannelSuccess(member.channel, member.uid, 0)
            eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, 1)
            if (member.publishesVideo) eventHandler.onVideoPublishStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM, member.channel, 1, 3, 0)
        }
        return 0
    }

    override fun updateChannelMediaOptionsEx(options: ChannelMediaOptions, connection: RtcConnection): Int {
        val member = member(connection) ?: return -Constants.ERR_NOT_READY
        options.token?.let { member.options.token = it }
        return 0
    }

    override fun leaveChannelEx(connection: RtcConnection): Int {
        val left = member(connection) ?: return 0
        joined -= left
        post {
            left.handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, 5)
            exchange(left, left.state().put("left", true))
        }
        return 0
    }

    /**
     * Every 200 ms each joined connection tells the network its state and hears the others': a broadcaster newly there
     * joined, one gone went offline, and the frames a subscribed broadcaster pushed since last heard reach the frame
     * observer, as blank pictures of its size.
     */
    private fun sync() = joined.forEach { member ->
        val heard = exchange(member, member.state()) ?: return@forEach
        if (member !in joined) return@forEach
        val before = member.peers
        member.peers = heard
        heard.filter { it.key !in before && it.value.optBoolean("broadcaster") }.forEach { member.handler.onUserJoined(it.key, 0) }
        before.filter { it.key !in heard && it.value.optBoolean("broadcaster") }.forEach { (uid, _) ->
            member.audioFrom -= uid
            if (member.videoFrom.remove(uid) != null) member.handler.onRemoteVideoStateChanged(uid, 0, 7, 0)
            member.handler.onUserOffline(uid, 0)
        }
        member.videoFrom.forEach { (uid, subscription) ->
            val peer = heard[uid] ?: return@forEach
            val frames = peer.optInt("frames")
            val count = if (subscription.frames < 0) minOf(frames, 1) else frames - subscription.frames
            subscription.frames = frames
            if (count <= 0 || peer.optInt("width") <= 0 || peer.optInt("height") <= 0) return@forEach
            subscription.window.addAndGet(count)
            if (!subscription.decoded.getAndSet(true)) member.handler.onRemoteVideoStateChanged(uid, 2, 2, 0)
            repeat(count.coerceAtMost(30)) { observer?.onRenderVideoFrame(member.channel, uid, blankFrame(peer.optInt("width"), peer.optInt("height"))) }
        }
    }

    override fun setVideoEncoderConfigurationEx(config: VideoEncoderConfiguration, connection: RtcConnection): Int {
        val joined = member(connection) ?: return -Constants.ERR_NOT_READY
        if (config.dimensions.width <= 0 || config.dimensions.height <= 0 || config.frameRate <= 0) return -Constants.ERR_INVALID_ARGUMENT
        joined.encoder = config
        return 0
    }

    override fun muteRemoteVideoStreamEx(uid: Int, muted: Boolean, connection: RtcConnection): Int {
        val joined = member(connection) ?: return -Constants.ERR_NOT_READY
        if (muted) { if (joined.videoFrom.remove(uid) != null) post { joined.handler.onRemoteVideoStateChanged(uid, 0, 5, 0) } }
        else if (joined.videoFrom.putIfAbsent(uid, Subscription()) == null) post { joined.handler.onRemoteVideoStateChanged(uid, 1, 0, 0) }
        return 0
    }

    override fun muteRemoteAudioStreamEx(uid: Int, muted: Boolean, connection: RtcConnection): Int {
        val joined = member(connection) ?: return -Constants.ERR_NOT_READY
        if (muted) joined.audioFrom -= uid else joined.audioFrom += uid
        return 0
    }

    override fun adjustUserPlaybackSignalVolumeEx(uid: Int, volume: Int, connection: RtcConnection): Int {
        member(connection) ?: return -Constants.ERR_NOT_READY
        if (volume !in 0..400) return -Constants.ERR_INVALID_ARGUMENT
        return 0
    }

    /** Counts the frame as sent by every connection publishing that track; the network tells the channel of it. */
    override fun pushExternalVideoFrameById(frame: VideoFrame, videoTrackId: Int): Int {
        if (videoTrackId !in videoTracks || !videoEnabled) return -Constants.ERR_NOT_READY
        joined.filter { it.publishesVideo && it.options.customVideoTrackId == videoTrackId }.forEach { sender ->
            sender.sent.incrementAndGet()
            sender.size = frame.buffer.width to frame.buffer.height
            sender.pushed.incrementAndGet()
            if (!sender.published.getAndSet(true)) post { sender.handler.onFirstLocalVideoFramePublished(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM, 0) }
        }
        return 0
    }

    override fun pushExternalAudioFrame(data: ByteBuffer, timestamp: Long, sampleRate: Int, channels: Int, bytesPerSample: Constants.BytesPerSample, trackId: Int): Int =
        if (trackId in audioTracks && data.capacity() > 0) 0 else -Constants.ERR_INVALID_ARGUMENT

    /** Every two seconds: frames counted over the window become the frame rates. */
    private fun reportStats() {
        joined.forEach { member ->
            if (member.publishesVideo) {
                val frames = member.sent.getAndSet(0) / 2
                val stats = IRtcEngineEventHandler.LocalVideoStats().apply { uid = member.uid; sentFrameRate = frames; sentBitrate = if (frames > 0) member.encoder.bitrate else 0 }
                member.handler.onLocalVideoStats(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM, stats)
            }
            member.videoFrom.forEach { (uid, subscription) ->
                val frames = subscription.window.getAndSet(0) / 2
                member.handler.onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats().apply {
                    this.uid = uid; decoderOutputFrameRate = frames; receivedBitrate = if (frames > 0) member.peers[uid]?.optInt("bitrate") ?: 0 else 0
                })
            }
        }
    }

    fun destroy() {
        joined.forEach { leaveChannelEx(it.connection) }
        destroyed = true
        callbacks.shutdown()
    }
}
