/*
 * Bridges screen sharing between the app's WebRTC tracks and an Agora RtcEngineEx, either sending
 * as a broadcaster or receiving as an audience member. One engine is created lazily for one app id
 * and shared by every connection; publisher() and viewer() hand it to Connection subclasses, which
 * each join the channel with their own event handler. Connection turns engine callbacks into
 * joined/ready deferreds, a stats flow and a once-only interrupted() path that fails waits and
 * calls onStopped. Publisher pushes WebRTC frames and captured playback audio into custom tracks.
 * Viewer takes decoded frames from the shared frame observer and feeds them to a WebRTC
 * VideoSource.
 */
package chat.inorivoice.android

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.opengl.EGL14
import android.os.Process
import android.os.SystemClock

import io.agora.base.JavaI420Buffer
import io.agora.base.TextureBuffer
import io.agora.base.VideoFrame
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.audio.AudioTrackConfig
import io.agora.rtc2.video.IVideoFrameObserver

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class AgoraScreenMedia(
    private val app: Context,
) {
    /**
     * Created by engine() on first use, and reset to null by close().
     */
    private var engine: RtcEngineEx? = null
    /**
     * The app id the cached engine was created with; later credentials must carry the same id.
     */
    private var appId = ""
    /**
     * Guards receiver so that frame delivery and attaching or detaching a viewer don't overlap;
     * once receiver is cleared under this lock, later render callbacks find null.
     */
    private val receiveLock = Any()

    /**
     * At most one viewer gets frames; a later Viewer.start replaces the earlier one.
     */
    @Volatile
    private var receiver: Viewer? = null

    /**
     * Registered once per engine. Only onRenderVideoFrame does work; every other callback returns
     * true and leaves the frame unchanged. The preference numbers are handed to the engine as they
     * are.
     */
    private val observer = object : IVideoFrameObserver {
        override fun getVideoFormatPreference(): Int = 1

        override fun getVideoFrameProcessMode(): Int = 0

        override fun onCaptureVideoFrame(sourceType: Int, frame: VideoFrame?): Boolean = true

        override fun onMediaPlayerVideoFrame(frame: VideoFrame?, mediaPlayerId: Int): Boolean = true

        override fun onPreEncodeVideoFrame(sourceType: Int, frame: VideoFrame?): Boolean = true

        override fun onRenderVideoFrame(
            channelId: String?,
            uid: Int,
            frame: VideoFrame?,
        ): Boolean {
            // Hands decoded remote frames to the active viewer, if any.
            synchronized(receiveLock) { receiver?.frame(channelId, uid, frame) }
            return true
        }

        override fun getMirrorApplied(): Boolean = false

        override fun getRotationApplied(): Boolean = false

        override fun getObservedFramePosition(): Int = 2
    }

    /**
     * Returns the cached engine, or creates it on first use. A request with a different app id
     * throws the interruption message instead of making a second engine. engine and appId are
     * stored before video is enabled, so if enableVideo or observer registration fails, the engine
     * stays cached and close() can still destroy it.
     */
    private fun engine(credentials: AgoraScreenCredentials): RtcEngineEx {
        engine?.let {
            check(appId == credentials.appId) { failure() }
            return it
        }
        val config = RtcEngineConfig().apply {
            mContext = app
            mAppId = credentials.appId
            mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
            mAutoRegisterAgoraExtensions = false
            mLogConfig = RtcEngineConfig.LogConfig().apply {
                level = Constants.LogLevel.getValue(Constants.LogLevel.LOG_LEVEL_NONE)
            }
        }
        val created = RtcEngine.create(config) as RtcEngineEx
        engine = created
        appId = credentials.appId
        checkResult(created.enableVideo())
        checkResult(created.registerVideoFrameObserver(observer))
        return created
    }

    /**
     * Does nothing when no engine exists. The viewer is detached under the lock before the
     * observer is unregistered, so render callbacks stop reaching it before the engine is
     * destroyed.
     */
    fun close() {
        if (engine == null) return
        synchronized(receiveLock) { receiver = null }
        engine?.registerVideoFrameObserver(null)
        engine = null
        appId = ""
        RtcEngine.destroy()
    }

    fun publisher(
        credentials: AgoraScreenCredentials,
        quality: ScreenShareQuality,
        preference: ScreenSharePreference,
        onStopped: () -> Unit,
    ): Publisher = Publisher(engine(credentials), credentials, quality, preference, onStopped)

    fun viewer(
        credentials: AgoraScreenCredentials,
        screen: AdvancedScreen,
        source: VideoSource,
        onStopped: () -> Unit,
    ): Viewer = Viewer(engine(credentials), credentials, screen, source, onStopped)

    /**
     * The single localized message that every connection failure carries.
     */
    private fun failure(): String = screenShareText(
        app,
        zh = "高级共享连接已中断。",
        en = "The advanced screen share connection was interrupted.",
    )

    /**
     * Engine calls report errors as negative codes. Zero or positive passes; any negative value
     * throws IllegalStateException with the failure text.
     */
    private fun checkResult(result: Int) {
        check(result >= 0) { failure() }
    }

    /**
     * One channel connection on the shared engine. A subclass start() calls join(); callers await
     * joined and then ready; close() leaves the channel. active goes false once, through either
     * close() or interrupted().
     */
    abstract inner class Connection(
        protected val rtc: RtcEngineEx,
        val credentials: AgoraScreenCredentials,
        private val onStopped: () -> Unit,
    ) : AutoCloseable {
        /**
         * Keyed by the channel and uid from credentials; renew() refuses to change either one.
         */
        protected val connection = RtcConnection(credentials.channel, credentials.uid)
        /**
         * interrupted() uses compareAndSet, so it runs at most once, and never after close() has
         * cleared this. A deliberate close therefore never calls onStopped.
         */
        protected val active = AtomicBoolean(true)
        /**
         * joined completes when this uid joins this channel. ready completes when video is
         * published (Publisher) or when the first frame is delivered (Viewer).
         */
        val joined = CompletableDeferred<Unit>()
        val ready = CompletableDeferred<Unit>()
        private val measuredStats = MutableStateFlow<AdvancedScreenStats?>(null)
        val stats: StateFlow<AdvancedScreenStats?> = measuredStats.asStateFlow()
        private val statsLock = Any()
        /**
         * Guarded by statsLock together with measuredStats, so a late stats callback can't
         * republish values after a disconnect has cleared them.
         */
        private var connectedForStats = false

        /** Publishes stats only while the connection is active and connected. */
        protected fun reportStats(stats: AdvancedScreenStats) {
            synchronized(statsLock) {
                if (active.get() && connectedForStats) measuredStats.value = stats
            }
        }

        /** Records the connection state; disconnecting clears the stats. */
        internal fun updateStatsConnection(connected: Boolean) {
            synchronized(statsLock) {
                connectedForStats = connected
                if (!connected) measuredStats.value = null
            }
        }

        /** Clears the stats without changing the connection state. */
        protected fun clearStats() {
            synchronized(statsLock) { measuredStats.value = null }
        }

        /**
         * Only Publisher overrides this to true, so the publish callbacks below never complete
         * ready for a Viewer.
         */
        protected open val publishVideo = false

        /**
         * Passed to joinChannelEx for this connection. Join, publish and connection callbacks are
         * handled here; stats and peer events go to the open hooks below.
         */
        private val events = object : IRtcEngineEventHandler() {
            override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
                if (channel == credentials.channel && uid == credentials.uid) {
                    // Mark the connection before waking anything waiting on joined.
                    updateStatsConnection(true)
                    joined.complete(Unit)
                }
            }

            override fun onVideoPublishStateChanged(
                source: Constants.VideoSourceType?,
                channelId: String?,
                oldState: Int,
                newState: Int,
                elapsed: Int,
            ) {
                // Either publish state 3 on this channel or the first published custom frame
                // completes ready. Whichever comes first wins, because complete ignores later
                // calls.
                if (publishVideo && channelId == credentials.channel && newState == 3) ready.complete(Unit)
            }

            override fun onFirstLocalVideoFramePublished(
                source: Constants.VideoSourceType?,
                elapsed: Int,
            ) {
                if (publishVideo && source == Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM) {
                    ready.complete(Unit)
                }
            }

            override fun onLocalVideoStats(
                source: Constants.VideoSourceType?,
                stats: IRtcEngineEventHandler.LocalVideoStats?,
            ) {
                localStats(source, stats)
            }

            override fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats?) {
                remoteStats(stats)
            }

            override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
                remoteVideoState(uid, state)
            }

            override fun onUserJoined(uid: Int, elapsed: Int) {
                peerJoined(uid)
            }

            override fun onUserOffline(uid: Int, reason: Int) {
                peerOffline(uid)
            }

            override fun onConnectionStateChanged(state: Int, reason: Int) {
                // Record the state before interrupted() can fail the joined/ready waits.
                updateStatsConnection(state == Constants.CONNECTION_STATE_CONNECTED)
                // Only FAILED ends the connection; any other non-connected state just clears
                // stats, leaving the connection open.
                if (state == Constants.CONNECTION_STATE_FAILED) interrupted()
            }

            // A token request is treated as losing the connection, so a fresh token has to arrive
            // through renew() before then.
            override fun onRequestToken() {
                interrupted()
            }
        }

        /**
         * The hooks default to doing nothing; subclasses override only the ones they use.
         */
        protected open fun localStats(
            source: Constants.VideoSourceType?,
            stats: IRtcEngineEventHandler.LocalVideoStats?,
        ) = Unit

        protected open fun remoteStats(stats: IRtcEngineEventHandler.RemoteVideoStats?) = Unit

        protected open fun remoteVideoState(uid: Int, state: Int) = Unit

        protected open fun peerOffline(uid: Int) = Unit

        protected open fun peerJoined(uid: Int) = Unit

        /**
         * Can run on an engine callback thread or on Publisher's audio worker. Stats are cleared
         * first. joined, ready and any subclass waits then fail with the same exception, so every
         * awaiting caller sees the failure message. onStopped comes last.
         */
        protected fun interrupted() {
            if (!active.compareAndSet(true, false)) return
            updateStatsConnection(false)
            val failure = IllegalStateException(failure())
            joined.completeExceptionally(failure)
            ready.completeExceptionally(failure)
            failWaits(failure)
            onStopped()
        }

        protected open fun failWaits(failure: IllegalStateException) = Unit

        /**
         * Whatever the caller set, camera, microphone and screen-capture publishing are forced
         * off, so only the custom tracks chosen by subclasses are sent. A negative join result
         * throws here; success arrives later through onJoinChannelSuccess.
         */
        protected fun join(options: ChannelMediaOptions) {
            options.apply {
                channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                publishCameraTrack = false
                publishMicrophoneTrack = false
                publishScreenCaptureVideo = false
                publishScreenCaptureAudio = false
            }
            checkResult(rtc.joinChannelEx(credentials.token, connection, options, events))
        }

        /**
         * Only the token may change: a different app id, channel or uid throws. The new token is
         * applied to the same connection through updateChannelMediaOptionsEx.
         */
        fun renew(value: AgoraScreenCredentials) {
            check(
                value.appId == credentials.appId &&
                    value.channel == credentials.channel &&
                    value.uid == credentials.uid,
            ) { failure() }
            checkResult(
                rtc.updateChannelMediaOptionsEx(
                    ChannelMediaOptions().apply { token = value.token },
                    connection,
                ),
            )
        }

        /**
         * Cancelling an already completed deferred has no effect, so callers that are already past
         * their await are unaffected.
         */
        open fun cancelWaits() {
            joined.cancel()
            ready.cancel()
        }

        /**
         * active goes false first, so pushVideo, the audio loop and interrupted() stop acting.
         * Stats and waits are then cleared before the channel is left.
         */
        override fun close() {
            active.set(false)
            updateStatsConnection(false)
            cancelWaits()
            rtc.leaveChannelEx(connection)
        }
    }

    /**
     * start() creates the custom tracks and joins. publish() attaches the WebRTC video track, and
     * publishAudio() starts the playback-capture thread. resize() and updatePreference()
     * reconfigure the encoder, and close() tears everything down in reverse order.
     */
    inner class Publisher(
        rtc: RtcEngineEx,
        credentials: AgoraScreenCredentials,
        private val quality: ScreenShareQuality,
        startingPreference: ScreenSharePreference,
        onStopped: () -> Unit,
    ) : Connection(rtc, credentials, onStopped) {
        override val publishVideo = true

        /**
         * -1 means the track was never created; close() destroys only ids that are zero or more.
         */
        private var videoId = -1
        private var audioId = -1
        private var preference = startingPreference
        /**
         * Used only until the first resize(); updatePreference() reuses the last size the engine
         * accepted.
         */
        private var encoderSize = ScreenShareDimensions(1280, 720)
        private var video: VideoTrack? = null
        private var audio: AudioRecord? = null
        private var audioWorker: Thread? = null
        private val audioReady = CompletableDeferred<Unit>()
        private val captureRateLock = Any()
        /**
         * Zero until publish() runs, and captureFrameRate() returns null while it is zero.
         */
        private var captureRateSinceNanos = 0L
        private var capturedFrames = 0
        /**
         * The sink is held in a field so that close() removes the same instance publish() added.
         */
        private val videoSink = VideoSink(::pushVideo)

        fun start(captureAudio: Boolean) {
            // also(::checkResult) throws before the assignment, so a failed creation leaves
            // videoId at -1 and close() won't destroy it.
            videoId = rtc.createCustomVideoTrack().also(::checkResult)
            if (captureAudio) {
                audioId = rtc.createCustomAudioTrack(
                    Constants.AudioTrackType.AUDIO_TRACK_DIRECT,
                    AudioTrackConfig().apply {
                        enableLocalPlayback = false
                        enableAudioProcessing = false
                    },
                ).also(::checkResult)
            }
            join(
                ChannelMediaOptions().apply {
                    clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                    enableAudioRecordingOrPlayout = false
                    autoSubscribeAudio = false
                    autoSubscribeVideo = false
                    publishCustomVideoTrack = true
                    customVideoTrackId = videoId
                    publishCustomAudioTrack = captureAudio
                    if (captureAudio) publishCustomAudioTrackId = audioId
                },
            )
        }

        /**
         * Refuses to run after close or interruption. encoderSize and preference are updated only
         * after the engine accepts the configuration, so a failed call leaves the previous values
         * in place for later calls.
         */
        private fun configureEncoder(
            size: ScreenShareDimensions,
            preference: ScreenSharePreference,
        ) {
            check(active.get()) { failure() }
            checkResult(
                rtc.setVideoEncoderConfigurationEx(
                    advancedEncoderConfiguration(quality, size, preference),
                    connection,
                ),
            )
            encoderSize = size
            this.preference = preference
        }

        fun resize(size: ScreenShareDimensions) = configureEncoder(size, preference)

        fun updatePreference(value: ScreenSharePreference) {
            // Skips the engine call when the preference is unchanged.
            if (value == preference) return
            try {
                configureEncoder(encoderSize, value)
            } catch (e: IllegalStateException) {
                // Reports a preference-specific message and keeps the original cause.
                throw IllegalStateException(
                    screenShareText(
                        app,
                        zh = "无法更改共享偏好，请重试。",
                        en = "Could not change the sharing preference. Try again.",
                    ),
                    e,
                )
            }
        }

        /**
         * Divides the frames counted by pushVideo by the time since the last call, then starts a
         * new window. Example: 90 frames over 3_000_000_000 ns gives 90 * 1e9 / 3e9 = 30. Returns
         * null before publish(), or if the clock has not moved.
         */
        private fun captureFrameRate(): Int? = synchronized(captureRateLock) {
            val now = SystemClock.elapsedRealtimeNanos()
            val since = captureRateSinceNanos
            val elapsed = now - since
            if (since == 0L || elapsed <= 0L) return null
            val rate = (capturedFrames * 1_000_000_000.0 / elapsed).roundToInt()
            capturedFrames = 0
            captureRateSinceNanos = now
            rate
        }

        override fun localStats(
            source: Constants.VideoSourceType?,
            stats: IRtcEngineEventHandler.LocalVideoStats?,
        ) {
            // Only custom-source stats count. Each accepted callback also consumes the
            // capture-rate window.
            if (source != Constants.VideoSourceType.VIDEO_SOURCE_CUSTOM || stats == null) return
            reportStats(
                AdvancedScreenStats(
                    stats.sentFrameRate,
                    stats.sentBitrate,
                    stats.txPacketLossRate,
                    captureFrameRate(),
                ),
            )
        }

        /**
         * The window starts when the track is attached, so the first rate covers only frames seen
         * since then.
         */
        fun publish(track: VideoTrack) {
            synchronized(captureRateLock) {
                captureRateSinceNanos = SystemClock.elapsedRealtimeNanos()
            }
            video = track
            track.addSink(videoSink)
        }

        /**
         * Called for each frame of the attached track. The frame is counted before conversion, so
         * dropped frames still count toward the capture rate.
         */
        private fun pushVideo(frame: org.webrtc.VideoFrame) {
            if (!active.get()) return
            synchronized(captureRateLock) { capturedFrames++ }
            val source = frame.buffer
            // A texture can be bridged without copying only when a GL context is current on this
            // thread; otherwise the frame is copied to I420.
            val sourceContext = EGL14.eglGetCurrentContext()
            val bridged = if (
                source is org.webrtc.VideoFrame.TextureBuffer &&
                sourceContext != EGL14.EGL_NO_CONTEXT
            ) {
                // Texture types other than OES are passed on as RGB.
                val type = if (source.type == org.webrtc.VideoFrame.TextureBuffer.Type.OES) {
                    VideoFrame.TextureBuffer.Type.OES
                } else {
                    VideoFrame.TextureBuffer.Type.RGB
                }
                // The retain keeps the texture alive until the engine releases the bridged buffer,
                // whose callback calls the matching release.
                source.retain()
                TextureBuffer(
                    sourceContext, source.width, source.height, type, source.textureId,
                    source.transformMatrix, null, null,
                ) { source.release() }
            } else {
                // If I420 conversion returns null, the frame is dropped.
                val pooled = source.toI420() ?: return
                JavaI420Buffer.wrap(
                    pooled.width, pooled.height, pooled.dataY, pooled.strideY,
                    pooled.dataU, pooled.strideU, pooled.dataV, pooled.strideV,
                ) { pooled.release() }
            }
            val converted = VideoFrame(
                bridged,
                frame.rotation,
                rtc.currentMonotonicTimeInMs * 1_000_000L,
            )
            try {
                rtc.pushExternalVideoFrameById(converted, videoId)
            } finally {
                // Runs even if the push throws, dropping this frame's reference to the bridged
                // buffer.
                converted.release()
            }
        }

        /**
         * At 48 kHz, 10 ms is 480 samples; 480 × 2 channels × 2 bytes gives the 1_920-byte frame.
         * The record buffer holds at least four such frames (7_680 bytes), or the platform minimum
         * if that is larger.
         */
        fun publishAudio(projection: MediaProjection, onSamples: (ByteArray, Int, Int) -> Unit) {
            // 10 ms of 48 kHz stereo 16-bit PCM.
            val frame = ByteBuffer.allocateDirect(1_920)
            val minimum = AudioRecord.getMinBufferSize(
                48_000,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val record = WebRtcAudioHooks.devicePlaybackRecord(
                    projection,
                    48_000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minimum, frame.capacity() * 4),
                )
            // Stored before recording starts, so close() can stop and release the record even if
            // the state check below throws.
            audio = record
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { failure() }
            // The worker reuses the single direct buffer for every read. Because close() clears
            // active before stopping the record, a short or failed read during shutdown leaves the
            // loop quietly instead of reporting failure.
            audioWorker = Thread({
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                    while (active.get()) {
                        frame.clear()
                        val read = record.read(frame, frame.capacity(), AudioRecord.READ_BLOCKING)
                        check(read > 0 || !active.get()) { failure() }
                        if (!active.get()) break
                        // Only whole frames are pushed; partial reads are dropped.
                        if (read != frame.capacity()) continue
                        // Pushes the whole 10 ms frame with the engine's current monotonic time,
                        // 48 kHz and two channels, into the custom audio track.
                        val pushResult = rtc.pushExternalAudioFrame(
                            frame,
                            rtc.currentMonotonicTimeInMs,
                            48_000,
                            2,
                            Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE,
                            audioId,
                        )
                        // A -12 result drops this frame without failing the stream.
                        if (pushResult == -12) continue
                        // Any other negative result ends the loop through the catch below.
                        checkResult(pushResult)
                        // Completes on the first accepted frame; later calls have no effect.
                        audioReady.complete(Unit)
                        // The bytes are copied because the next read overwrites frame; duplicate()
                        // reads them without moving frame's own position.
                        val pcm = ByteArray(read)
                        frame.duplicate().get(pcm)
                        onSamples(pcm, 48_000, 2)
                    }
                } catch (_: Exception) {
                    // Any exception fails awaitAudio and interrupts the connection; interrupted()
                    // does nothing if close() already ran.
                    audioReady.completeExceptionally(IllegalStateException(failure()))
                    interrupted()
                }
            }, "InoriAgoraPlayback").apply { start() }
        }

        /**
         * Waits through capture on audioReady, which completes with the first accepted audio
         * frame, fails if the worker stops on an error, and is cancelled by close().
         */
        suspend fun awaitAudio(capture: ScreenShareCapture) {
            capture.awaitSignal(audioReady)
        }

        /**
         * The order matters. Stopping the record lets the blocking read return, and the worker is
         * joined before release, so it never reads a released record. The sink is removed before
         * leaving the channel, and the custom tracks are destroyed only after the channel is left.
         */
        override fun close() {
            active.set(false)
            audioReady.cancel()
            runCatching { audio?.stop() }
            audioWorker?.join()
            audioWorker = null
            audio?.release()
            audio = null
            video?.removeSink(videoSink)
            video = null
            super.close()
            if (videoId >= 0) rtc.destroyCustomVideoTrack(videoId)
            if (audioId >= 0) rtc.destroyCustomAudioTrack(audioId)
        }
    }

    /**
     * start() attaches this viewer as the frame receiver and joins as audience with auto-subscribe
     * off. subscribe() waits for the publisher and unmutes its streams. frame() copies each remote
     * frame into the WebRTC VideoSource.
     */
    inner class Viewer(
        rtc: RtcEngineEx,
        credentials: AgoraScreenCredentials,
        private val screen: AdvancedScreen,
        private val source: VideoSource,
        onStopped: () -> Unit,
    ) : Connection(rtc, credentials, onStopped) {
        private val publisherJoined = CompletableDeferred<Unit>()
        /**
         * Holds the last requested playback volume, applied in subscribe() and volume().
         */
        private var gain = 0
        private val observer = source.capturerObserver

        /**
         * Set by the remote state callback and by frame(), and checked by remoteStats().
         */
        private val receivingVideo = AtomicBoolean(false)

        override fun remoteStats(stats: IRtcEngineEventHandler.RemoteVideoStats?) {
            if (stats == null || stats.uid != screen.publisherUid) return
            // Stats are reported only while the publisher's video is being received.
            if (!receivingVideo.get()) return
            reportStats(
                AdvancedScreenStats(
                    stats.decoderOutputFrameRate,
                    stats.receivedBitrate,
                    stats.packetLossRate,
                ),
            )
        }

        override fun remoteVideoState(uid: Int, state: Int) {
            if (uid != screen.publisherUid) return
            // Only remote states 2 and 3 count as receiving.
            val receiving = state == 2 || state == 3
            receivingVideo.set(receiving)
            // Clear the stats when video stops; only peerOffline ends playback.
            if (!receiving) clearStats()
        }

        override fun peerOffline(uid: Int) {
            // The publisher leaving ends the session; interrupted() also fails publisherJoined
            // through failWaits.
            if (uid == screen.publisherUid) interrupted()
        }

        override fun peerJoined(uid: Int) {
            if (uid == screen.publisherUid) publisherJoined.complete(Unit)
        }

        override fun cancelWaits() {
            publisherJoined.cancel()
            super.cancelWaits()
        }

        override fun failWaits(failure: IllegalStateException) {
            publisherJoined.completeExceptionally(failure)
        }

        /**
         * The capturer is marked started and this viewer becomes the receiver before joining,
         * replacing any earlier viewer. Playout is enabled only when the screen carries audio.
         */
        fun start(volume: Int) {
            gain = volume
            observer.onCapturerStarted(true)
            synchronized(receiveLock) { receiver = this }
            join(
                ChannelMediaOptions().apply {
                    clientRoleType = Constants.CLIENT_ROLE_AUDIENCE
                    enableAudioRecordingOrPlayout = screen.hasAudio
                    autoSubscribeAudio = false
                    autoSubscribeVideo = false
                    publishCustomVideoTrack = false
                    publishCustomAudioTrack = false
                },
            )
        }

        /**
         * Auto-subscribe is off, so nothing arrives until this runs. It waits for the publisher to
         * appear and reads the current volume only then. Video is unmuted, and audio is unmuted
         * only when present, after its volume has been set.
         */
        suspend fun subscribe(volume: () -> Int) {
            publisherJoined.await()
            gain = volume()
            checkResult(rtc.muteRemoteVideoStreamEx(screen.publisherUid, false, connection))
            if (screen.hasAudio) {
                checkResult(
                    rtc.adjustUserPlaybackSignalVolumeEx(screen.publisherUid, gain, connection),
                )
                checkResult(rtc.muteRemoteAudioStreamEx(screen.publisherUid, false, connection))
            }
        }

        /**
         * Always records the value. It is applied only when there is audio, the join has completed
         * and the connection is active; the engine result is ignored.
         */
        fun volume(value: Int) {
            gain = value
            if (screen.hasAudio && joined.isCompleted && active.get()) {
                rtc.adjustUserPlaybackSignalVolumeEx(screen.publisherUid, value, connection)
            }
        }

        /**
         * Runs on the engine's render path while receiveLock is held. The frame is dropped after
         * close, for another channel or uid, or when it is null. Otherwise it is copied to I420
         * and wrapped as a WebRTC frame, keeping its rotation and timestamp, and the first
         * delivered frame completes ready.
         */
        fun frame(channel: String?, uid: Int, frame: VideoFrame?) {
            if (
                !active.get() || channel != connection.channelId ||
                uid != screen.publisherUid || frame == null
            ) return
            val converted = frame.buffer.toI420() ?: return
            val buffer = org.webrtc.JavaI420Buffer.wrap(
                converted.width, converted.height, converted.dataY, converted.strideY,
                converted.dataU, converted.strideU, converted.dataV, converted.strideV,
            ) { converted.release() }
            val inoriFrame = org.webrtc.VideoFrame(
                buffer,
                frame.rotation,
                frame.timestampNs,
            )
            try {
                observer.onFrameCaptured(inoriFrame)
                receivingVideo.set(true)
                ready.complete(Unit)
            } finally {
                // Released after the observer returns, whether or not onFrameCaptured throws.
                inoriFrame.release()
            }
        }

        override fun close() {
            synchronized(receiveLock) {
                // Clears receiver only if it is still this viewer, so closing an older viewer
                // can't detach a newer one.
                if (receiver == this) receiver = null
            }
            observer.onCapturerStopped()
            super.close()
        }
    }
}
