/*
 * Stand-in for the io.agora.rtc2 engine of the Agora RTC SDK (io.agora.rtc:full-sdk), a JNI wrapper
 * over native libraries that cannot load here. Only the members the app calls, with the real names
 * and signatures. Agora's network is stood in by one registry in this process: every connection
 * joined on the same app id and channel meets the others there. The handlers are called on the
 * engine's callback thread as the real engine calls them: join success and connected, a
 * broadcaster's joins and leaves to everyone in the channel, publish state 3 once a custom video
 * track is published, remote video state 1/2 when a subscribed stream starts and its first frame
 * is decoded and 0 when it stops, and local and remote video stats every two seconds. A custom
 * frame pushed by a broadcaster reaches the frame observer of every member that unmuted its
 * video. No media is encoded; stats count the frames that passed.
 */
package io.agora.rtc2

import android.content.Context
import io.agora.base.VideoFrame
import io.agora.rtc2.audio.AudioTrackConfig
import io.agora.rtc2.video.IVideoFrameObserver
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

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
    const val ERR_TOO_OFTEN = 12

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

/** One joined connection in the stand-in network. */
private class Member(val engine: StandInEngine, val appId: String, val connection: RtcConnection, val options: ChannelMediaOptions, val handler: IRtcEngineEventHandler) {
    val channel: String get() = connection.channelId.orEmpty()
    val uid: Int get() = connection.localUid
    val broadcaster: Boolean get() = options.clientRoleType == Constants.CLIENT_ROLE_BROADCASTER
    val publishesVideo: Boolean get() = broadcaster && options.publishCustomVideoTrack == true
    @Volatile var encoder = VideoEncoderConfiguration()
    val published = AtomicBoolean(false)
    val sent = AtomicInteger()
    /** Unmuted broadcasters' uids, with whether a frame was decoded and the frames of the window. */
    val videoFrom = ConcurrentHashMap<Int, Pair<AtomicBoolean, AtomicInteger>>()
    val audioFrom: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val volumes = ConcurrentHashMap<Int, Int>()
    fun peers() = network.filter { it !== this && it.appId == appId && it.channel == channel }
}

private val network = CopyOnWriteArrayList<Member>()

private class StandInEngine(private val appId: String) : RtcEngineEx() {
    private val callbacks = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInAgoraCallbacks").apply { isDaemon = true } }
    private val ids = AtomicInteger()
    private val videoTracks: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val audioTracks: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    @Volatile private var videoEnabled = false
    @Volatile private var observer: IVideoFrameObserver? = null
    @Volatile private var destroyed = false

    init {
        callbacks.scheduleAtFixedRate({ reportStats() }, 2, 2, TimeUnit.SECONDS)
    }

    private fun mine() = network.filter { it.engine === this }
    private fun member(connection: RtcConnection) = mine().firstOrNull { it.channel == connection.channelId && it.uid == connection.localUid }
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
        val joined = Member(this, appId, RtcConnection(connection.channelId, connection.localUid), options, eventHandler)
        network += joined
        post {
            eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, 0)
            eventHandler.onJoinChannelSuccess(joined.channel, joined.uid, 0)
            eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, 1)
            joined.peers().filter { it.broadcaster }.forEach { eventHandler.onUserJoined(it.uid, 0) }
            if (joined.publishesVideo) eventHandler.onVideoPublishStateChanged(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM, joined.channel, 1, 3, 0)
        }
        if (joined.broadcaster) joined.peers().forEach { peer -> peer.engine.post { peer.handler.onUserJoined(joined.uid, 0) } }
        return 0
    }

    override fun updateChannelMediaOptionsEx(options: ChannelMediaOptions, connection: RtcConnection): Int {
        val joined = member(connection) ?: return -Constants.ERR_NOT_READY
        options.token?.let { joined.options.token = it }
        return 0
    }

    override fun leaveChannelEx(connection: RtcConnection): Int {
        val left = member(connection) ?: return 0
        network -= left
        post { left.handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, 5) }
        if (left.broadcaster) left.peers().forEach { peer ->
            val watched = peer.videoFrom.remove(left.uid) != null
            peer.audioFrom -= left.uid
            peer.engine.post {
                if (watched) peer.handler.onRemoteVideoStateChanged(left.uid, 0, 7, 0)
                peer.handler.onUserOffline(left.uid, 0)
            }
        }
        return 0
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
        else if (joined.videoFrom.putIfAbsent(uid, AtomicBoolean(false) to AtomicInteger()) == null) post { joined.handler.onRemoteVideoStateChanged(uid, 1, 0, 0) }
        return 0
    }

    override fun muteRemoteAudioStreamEx(uid: Int, muted: Boolean, connection: RtcConnection): Int {
        val joined = member(connection) ?: return -Constants.ERR_NOT_READY
        if (muted) joined.audioFrom -= uid else joined.audioFrom += uid
        return 0
    }

    override fun adjustUserPlaybackSignalVolumeEx(uid: Int, volume: Int, connection: RtcConnection): Int {
        val joined = member(connection) ?: return -Constants.ERR_NOT_READY
        if (volume !in 0..400) return -Constants.ERR_INVALID_ARGUMENT
        joined.volumes[uid] = volume
        return 0
    }

    /** Delivers the frame to every member that unmuted this broadcaster's video. */
    override fun pushExternalVideoFrameById(frame: VideoFrame, videoTrackId: Int): Int {
        if (videoTrackId !in videoTracks || !videoEnabled) return -Constants.ERR_NOT_READY
        mine().filter { it.publishesVideo && it.options.customVideoTrackId == videoTrackId }.forEach { sender ->
            sender.sent.incrementAndGet()
            if (!sender.published.getAndSet(true)) post { sender.handler.onFirstLocalVideoFramePublished(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM, 0) }
            sender.peers().forEach { peer ->
                val (decoded, window) = peer.videoFrom[sender.uid] ?: return@forEach
                window.incrementAndGet()
                if (!decoded.getAndSet(true)) peer.engine.post { peer.handler.onRemoteVideoStateChanged(sender.uid, 2, 2, 0) }
                peer.engine.observer?.onRenderVideoFrame(peer.channel, sender.uid, frame)
            }
        }
        return 0
    }

    override fun pushExternalAudioFrame(data: ByteBuffer, timestamp: Long, sampleRate: Int, channels: Int, bytesPerSample: Constants.BytesPerSample, trackId: Int): Int =
        if (trackId in audioTracks && data.capacity() > 0) 0 else -Constants.ERR_INVALID_ARGUMENT

    /** Every two seconds: frames counted over the window become the frame rates. */
    private fun reportStats() {
        mine().forEach { member ->
            if (member.publishesVideo) {
                val frames = member.sent.getAndSet(0) / 2
                val stats = IRtcEngineEventHandler.LocalVideoStats().apply { uid = member.uid; sentFrameRate = frames; sentBitrate = if (frames > 0) member.encoder.bitrate else 0 }
                member.handler.onLocalVideoStats(Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM, stats)
            }
            member.videoFrom.forEach { (uid, subscription) ->
                val frames = subscription.second.getAndSet(0) / 2
                val publisher = member.peers().firstOrNull { it.uid == uid }
                member.handler.onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats().apply {
                    this.uid = uid; decoderOutputFrameRate = frames; receivedBitrate = if (frames > 0) publisher?.encoder?.bitrate ?: 0 else 0
                })
            }
        }
    }

    fun destroy() {
        mine().forEach { leaveChannelEx(it.connection) }
        destroyed = true
        callbacks.shutdown()
    }
}
