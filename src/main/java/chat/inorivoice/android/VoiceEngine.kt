/*
 * Holds one Android voice session: a mediasoup device with send and receive transports, a WebRTC
 * audio track, optional camera and screen-share video, and Compose-observable fields that the UI
 * reads. Work launched in scope runs on one background thread, and any uncaught failure there is
 * printed and then passed to recover. Call work goes through serialized with the ticket of the
 * call it was started for, so work from an ended call is never applied. Transport state changes go
 * through transportChanged, which checks the lifecycle ticket, updates health on the main thread
 * and publishes its presentation string through state. A separate advanced screen path keeps its
 * own publisher, viewer, renewal and monitor jobs alongside the mediasoup objects.
 */
package chat.inorivoice.android

import android.app.Application
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.SendTransport
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The caller supplies callbacks to receive state and error text and to provide the user id; by
 * default recover does nothing, inputMuted reports true and both screen-share checks report false.
 */
class VoiceEngine(
    val app: Application,
    val rpc: Rpc,
    private val state: (String) -> Unit,
    val error: (String) -> Unit,
    val ownUserId: () -> Int,
    val recover: () -> Unit = {},
    private val inputMuted: () -> Boolean = { true },
    private val localAudioLevel: (Int) -> LocalAudioLevel = { LocalAudioLevel() },
    private val audioFocusChanged: (Boolean) -> Unit = {},
    val canShareScreen: () -> Boolean = { false },
    val hasAdvancedScreen: () -> Boolean = { false },
) {
    private val microphoneGate = MicrophoneGate()
    // @Volatile lets other threads see a newly set or cleared callback without locking.
    @Volatile
    internal var recordingMicrophone: ((ByteArray, Int, Int) -> Unit)? = null
    @Volatile
    internal var recordingPlayback: ((ByteArray, Int, Int) -> Unit)? = null
    // Backed by Compose state, so composables that read these flags recompose when they change.
    internal var callRecordingActive by mutableStateOf(false)
    internal var shareRecordingActive by mutableStateOf(false)
    // The mixer gets the localAudioLevel factory, which by default builds a fresh LocalAudioLevel
    // for each Int it is given.
    private val audioMixer = ParticipantAudioMixer(localAudioLevel)

    // Passes the owner straight to the mixer, including null.
    internal fun isolateRecordedShare(owner: Int?) {
        audioMixer.recordOnlyShare(owner)
    }
    // A single-thread executor runs every coroutine launched in scope one at a time, so fields
    // changed only from those coroutines are not changed concurrently; a single thread also means
    // blocks run through serialized never overlap one another.
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    // Supervised so one failed child does not cancel the whole scope.
    val scope = CoroutineScope(SupervisorJob() + dispatcher + CoroutineExceptionHandler { _, error ->
        error.printStackTrace()
        // Runs after the stack trace for any child failure; because of the SupervisorJob, the
        // scope stays usable for later launches.
        recover()
    })
    val lifecycle = VoiceLifecycle()
    private var telemetry: Job? = null
    val health = VoiceTransportHealth()
    // Only transportChanged and teardown write this, and a value of 0 means health does not
    // report a connection.
    internal var connectedChannel by mutableIntStateOf(0)
        private set
    // Applied on the main dispatcher and dropped once the ticket is no longer current.
    internal fun transportChanged(ticket: Long, channel: Int, sender: Boolean, newState: String) {
        // Rejecting a stale ticket here avoids a needless hop to the main thread.
        if (!lifecycle.current(ticket)) return
        scope.launch(Dispatchers.Main) {
            // The ticket is checked again because it may have been replaced while this coroutine
            // waited in the main queue.
            if (!lifecycle.current(ticket)) return@launch
            health.update(sender, newState)
            // For example, if health reports connected for channel 7, the field becomes 7; if
            // either direction drops and health no longer reports connected, it falls back to 0.
            connectedChannel = if (health.connected()) channel else 0
            state(health.presentation())
        }
    }
    internal var advancedPublishingStatus by mutableStateOf<AdvancedPublishingStatus?>(null)
    internal var advancedWatchingStats by mutableStateOf<StateFlow<AdvancedScreenStats?>?>(null)
    internal var canPublishAdvancedScreen by mutableStateOf(false)
        private set
    // This is the only writer of canPublishAdvancedScreen, because the setter is private.
    internal fun updateAdvancedScreenCapability(allowed: Boolean) {
        canPublishAdvancedScreen = allowed
    }
    internal var advancedScreens by mutableStateOf<List<AdvancedScreen>>(emptyList())
    internal var watchedAdvancedScreen by mutableStateOf<AdvancedScreen?>(null)
    internal val advancedMedia = AgoraScreenMedia(app)
    internal var advancedPublished: AdvancedScreen? = null
    internal var advancedPublisher: AgoraScreenMedia.Publisher? = null
    // @Volatile so that reads from threads other than the scope's see the current viewer or null.
    @Volatile
    internal var advancedViewer: AgoraScreenMedia.Viewer? = null
    internal var advancedSource: VideoSource? = null
    internal var advancedTrack: VideoTrack? = null
    internal var advancedReceiveRenewal: Job? = null
    internal var advancedSendRenewal: Job? = null
    private var advancedMonitor: Job? = null
    /**
     * -1 marks no publication; otherwise it holds the rpc connection revision that was current when
     * publishing.
     */
    internal var advancedPublishRevision = -1
    private var reconciliation: Job? = null
    private var viewerPolling: Job? = null
    private var watchdog: Job? = null
    /** The joined channel; 0 means no channel, so nothing is consumed. */
    internal var current = 0
    internal var routerCapabilities: String? = null
    /**
     * 0 means no screen is being watched; reconcile skips the screen step in that case.
     */
    internal var watching = 0
    /**
     * Ticket of the current call; mediaMutate and installSubscriptions read it, and lifecycle checks
     * it. It stays 0 until a join gets past its first check.
     */
    internal var activeTicket = 0L
    /**
     * Follows the deafen flag of the most recent join.
     */
    private var suppressSharedPlayback = false
    internal var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var device: Device? = null
    internal var send: SendTransport? = null
    private var recv: RecvTransport? = null
    internal var producer: Producer? = null
    private var source: AudioSource? = null
    internal var track: AudioTrack? = null
    internal var camera: CameraVideoCapturer? = null
    private var cameraSource: VideoSource? = null
    internal var cameraTrack: VideoTrack? = null
    private var cameraProducer: Producer? = null
    /**
     * Bumped on every camera open and release, so the event handler of capturer 1 goes quiet once
     * a second open sets this to 2.
     */
    internal var cameraGeneration = 0L
    private var cameraThread: SurfaceTextureHelper? = null
    /**
     * Maps each remote screen id to its screen producer id, or "" while the screen is listed but
     * has no producer yet.
     */
    internal val availableScreens = mutableMapOf<Int, String>()
    internal val speakingMeters = mutableMapOf<Int, SpeakingMeter>()
    var speakingUsers by mutableStateOf<Set<Int>>(emptySet())
        internal set
    var screenViewers by mutableStateOf<List<Int>>(emptyList())
        internal set
    var viewersAvailable by mutableStateOf(false)
        internal set
    var watchLoading by mutableStateOf(false)
        internal set
    /** The member whose screen is shown, as Compose state; 0 while none is watched. */
    var watchedMemberId by mutableIntStateOf(0)
        private set
    // Linked maps keep insertion order, so iteration visits sinks and consumers in the order they
    // were added. sinks maps each attached sink to the track feeding it; detachVideo removes a
    // sink from whichever track is recorded here.
    internal val sinks = linkedMapOf<VideoSink, VideoTrack>()
    /**
     * Keyed "remoteId:kind", for example "7:screen_audio"; a key already present makes consume
     * return without a second request.
     */
    internal val consumers = linkedMapOf<String, Consumer>()
    internal var screenAudioId: String? = null
    internal var screenAudioTransportId: String? = null
    internal var screenAudio: PlaybackAudioPublisher? = null
    // Volatile so that a capture set on one thread is seen by the thread that stops the share.
    @Volatile
    internal var screenCapture: ScreenShareCapture? = null
    var screenSharing by mutableStateOf(false)
    var sharingDeviceAudio by mutableStateOf(false)
    var localSharedVideo by mutableStateOf<VideoTrack?>(null)
    var screenBusy by mutableStateOf(false)
    // Lazy, so the first access loads the native library through PeerConnectionFactory.initialize
    // before the EGL context is created, and later accesses reuse that context.
    internal val egl: EglBase by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app)
            .setNativeLibraryName("mediasoupclient_so").createInitializationOptions(),
        )
        EglBase.create()
    }
    var video by mutableStateOf<VideoTrack?>(null)
    internal var controlSource by mutableStateOf<RemoteControlSource?>(null)
    var cameraOn by mutableStateOf(false)
    var localCameraVideo by mutableStateOf<VideoTrack?>(null)
    var cameraMirrored by mutableStateOf(true)
    var cameraBusy by mutableStateOf(false)
    var node by mutableStateOf("")
    // The system AudioManager, looked up once when the engine is constructed.
    private val audio = app.getSystemService(AudioManager::class.java)!!
    val audioRouting = VoiceAudioRouting(app)
    private var focus: AudioFocusRequest? = null
    // Volatile because it is written from the audio focus listener as well as from the join
    // coroutine.
    @Volatile
    private var focusAllowed = false
    private val subscriptionIds = mutableListOf<Int>()
    // As a set, stoppedAudio holds each user id at most once, however often it is added. It is
    // consulted before screen_audio is consumed; a remote is removed from it when a watch of that
    // remote starts.
    internal val stoppedAudio = mutableSetOf<Int>()
    // The join's signalling state, reset on the main thread at each join.
    internal var lastAnnouncedTransportState: String? = null
    internal var pendingTransportState: String? = null
    internal var joinAccepted: Boolean? = null
    internal var hasTeams by mutableStateOf(false)
        private set
    // The signalling link is the model's Rpc socket; a join waits until it reports connected.
    private val channels = flow { while (true) { emit(rpc.connected); delay(100) } }

    // ── lifecycle tickets and serialized work ──

    // Runs block on the engine thread, only while ticket still names the live call.
    internal suspend fun <T> serialized(ticket: Long, block: suspend () -> T): T =
        withContext(dispatcher) { lifecycle.use(ticket, block) }

    // Runs block on the engine thread for whichever call is live when it starts.
    internal suspend fun <T> serialized(block: suspend () -> T): T =
        withContext(dispatcher) { block() }

    // The ticket is checked again after the reply, so a reply for an ended call is dropped.
    internal suspend fun mediaMutate(path: String, input: JSONObject? = null): Any? {
        val ticket = activeTicket
        lifecycle.check(ticket)
        val result = rpc.mutate(path, input)
        lifecycle.check(ticket)
        return result
    }

    internal fun cameraRequestTicket(): Long = lifecycle.ticket()
    /**
     * Returns whether the lifecycle still treats this ticket as current.
     */
    internal fun cameraRequestCurrent(ticket: Long): Boolean = lifecycle.current(ticket)

    // ── join ──

    // Closes any previous session, then joins the channel: audio focus, WebRTC factory,
    // mediasoup device and transports, microphone producer and the background jobs.
    suspend fun join(
        channel: Int,
        mute: Boolean,
        deafen: Boolean,
        resumeOnly: Boolean,
    ): JSONObject = serialized {
        val ticket = lifecycle.ticket()
        // Tears down the previous session but keeps the service running, because a new session
        // follows at once.
        closeInternal(stopService = false)
        // Checked again after the close because the close can suspend, and a stop may invalidate
        // the ticket meanwhile.
        lifecycle.check(ticket)
        activeTicket = ticket
        suppressSharedPlayback = deafen
        health.reset(SystemClock.elapsedRealtime())
        Log.i("InoriVoice", "join begin")
        current = channel
        state("连接中 / Connecting")
        withContext(Dispatchers.Main) { connectSignaling() }
        // Waits at most 5000 ms for the channels flow to emit true; if it does not, withTimeout
        // throws and the join ends here.
        withTimeout(5_000) { channels.first { it } }
        lifecycle.check(ticket)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        withContext(Dispatchers.Main) {
            // Reset on the main thread, where the other code that reads these fields also runs
            // them.
            lastAnnouncedTransportState = null
            pendingTransportState = null
            joinAccepted = null
        }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { changed ->
                if (!lifecycle.current(ticket)) return@setOnAudioFocusChangeListener
                // Any focus change other than a full gain clears focusAllowed, including transient
                // losses.
                focusAllowed = changed == AudioManager.AUDIOFOCUS_GAIN
                // Every negative change (loss, transient loss, can duck) mutes the gate. A later
                // gain only updates focusAllowed and does not unmute here.
                if (changed < 0) microphoneGate.setMuted(true)
                audioFocusChanged(changed == AudioManager.AUDIOFOCUS_GAIN)
                if (changed == AudioManager.AUDIOFOCUS_LOSS) state("音频焦点被占用 / Audio interrupted")
            }
            .build()
        focus = request
        // If the request is denied, focusAllowed stays false and the microphone starts muted when
        // the gate is set up below.
        focusAllowed = audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        audioFocusChanged(focusAllowed)
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app)
                .setNativeLibraryName("mediasoupclient_so")
                .createInitializationOptions(),
        )
        adm = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setSamplesReadyCallback { samples ->
                val recorder = recordingMicrophone
                // Captured samples reach the recorder only while the gate is sending, so a muted or
                // unfocused microphone records nothing.
                if (recorder != null && microphoneGate.isSending) {
                    // runCatching keeps recorder exceptions out of the audio capture callback.
                    runCatching { recorder(samples.data, samples.sampleRate, samples.channelCount) }
                }
            }
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        val join = voiceJoinInput(channel, mute, deafen, resumeOnly)
        // The join response supplies both hasTeams and the routerRtpCapabilities used to load the
        // device.
        val joined = mediaMutate("voice.join", join).jo()
        withContext(Dispatchers.Main) {
            joinAccepted = true
            hasTeams = joined.optBoolean("hasTeams")
            recomputeScreenAuthorization()
            SetNodeFromJoin(this@VoiceEngine, joined).run()
        }
        val created = Device(factory!!).also { device = it }
        val capabilities = joined.getJSONObject("routerRtpCapabilities").toString()
        routerCapabilities = capabilities
        // The device must be loaded with the router capabilities before any transport is created
        // from it.
        created.load(capabilities)

        val sendDescription = mediaMutate("voice.createProducerTransport").jo()
        send = created.createSendTransport(
            SendTransportListener(this, ticket, channel),
            sendDescription.s("id"),
            sendDescription.getJSONObject("iceParameters").toString(),
            sendDescription.getJSONArray("iceCandidates").toString(),
            sendDescription.getJSONObject("dtlsParameters").toString(),
        )
        val receiveDescription = mediaMutate("voice.createConsumerTransport").jo()
        recv = created.createRecvTransport(
            RecvTransportListener(this, ticket, channel),
            receiveDescription.s("id"),
            receiveDescription.getJSONObject("iceParameters").toString(),
            receiveDescription.getJSONArray("iceCandidates").toString(),
            receiveDescription.getJSONObject("dtlsParameters").toString(),
        )
        val audioConstraints = MediaConstraints()
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        source = factory!!.createAudioSource(audioConstraints)
        track = factory!!.createAudioTrack("inori-microphone", source)
        // The gate starts muted if the user muted input or focus was not granted.
        microphoneGate.setMuted(inputMuted() || !focusAllowed)
        val microphoneTrack = track!!
        microphoneGate.attach(
            { lifecycle.current(ticket) },
            { enabled -> microphoneTrack.setEnabled(enabled) },
        )
        producer = send!!.produce(
            JoinProducerListener(),
            track!!,
            codecOptions = "{\"opusDtx\":true,\"opusFec\":true}",
        )
        installSubscriptions()
        startTelemetry(ticket)
        // Advanced screen monitoring starts only when the recomputed authorization returns true.
        if (withContext(Dispatchers.Main) { recomputeScreenAuthorization() }) {
            monitorAdvancedScreens(ticket, channel)
        }
        try {
            // A failed first snapshot is only logged, and the reconciliation loop retries later.
            // Cancellation is rethrown so a cancelled join still stops.
            reconcile()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("InoriVoice", "Initial media snapshot unavailable; will reconcile")
        }
        // The loops start last, only after every transport and the producer exist, and they carry
        // this join's ticket.
        watchdog = scope.launch { TransportRecoveryWatch(this@VoiceEngine, ticket).run(this) }
        reconciliation = scope.launch { MediaRefreshLoop(this@VoiceEngine, ticket).run(this) }
        joined
    }

    // The signalling link is the model's Rpc socket, which the model connects and reconnects by
    // itself; the join only reports that it waits for it.
    private fun connectSignaling() {
        if (!rpc.connected) state("连接中 / Connecting")
    }

    // Advanced screens are offered when the server has them and the user may share the screen.
    private fun recomputeScreenAuthorization(): Boolean {
        val allowed = hasAdvancedScreen() && canShareScreen()
        updateAdvancedScreenCapability(allowed)
        return allowed
    }

    private suspend fun installSubscriptions() {
        // Read once here so every later event carries the ticket of the call these subscriptions
        // were made for, not the ticket of whatever call is active when the event arrives.
        val ticket = activeTicket
        subscriptionIds.add(rpc.subscribe("voice.onNewProducer") { onNewProducer(ticket, jo(it)) })
        subscriptionIds.add(rpc.subscribe("voice.onProducerClosed") { onProducerClosed(ticket, jo(it)) })
    }

    /**
     * Returns the Job to the caller; the event is consumed on the engine thread only while ticket
     * still names the live call.
     */
    internal fun onNewProducer(ticket: Long, event: JSONObject): Job = scope.launch {
        serialized(ticket) { onNewProducer(event) }
    }

    internal fun onProducerClosed(ticket: Long, event: JSONObject): Job {
        // The share running when the event arrived, read before the hop to the engine thread.
        val shareAtEvent = screenCapture
        return scope.launch {
            serialized(ticket) { onProducerClosed(event, shareAtEvent) }
        }
    }

    // ── telemetry and viewer polling ──

    // Runs two loops for as long as the ticket stays current: a fast telemetry tick and a slower
    // poll that reports screen reception and fetches the viewers of the selected screen.
    private fun startTelemetry(ticket: Long) {
        telemetry = scope.launch {
            while (isActive && lifecycle.current(ticket)) {
                delay(350)
                runCatching { serialized(ticket) { telemetryTick() } }
            }
        }
        viewerPolling = scope.launch {
            while (isActive && lifecycle.current(ticket)) {
                delay(3_000)
                val pair = serialized(ticket) { selectedViewer() }
                // A remote id of 0 or a null consumer id means there is no selection, so this
                // cycle is skipped.
                if (pair.first == 0 || pair.second == null) continue
                try {
                    mediaMutate(
                        "voice.reportScreenReception",
                        obj("remoteId" to pair.first, "consumerId" to pair.second)
                    )
                } catch (error: CancellationException) {
                    // Rethrowing cancellation lets the loop end when its job is cancelled, rather
                    // than treating that as a failed report.
                    throw error
                } catch (_: Exception) {
                    // A failed report publishes null viewers for this pair and skips the viewer
                    // query.
                    publishViewerPoll(ticket, pair, null)
                    continue
                }
                try {
                    val viewers = jo(rpc.query("voice.screenViewers", obj("remoteId" to pair.first)))
                        .rows("viewers")
                        .map { it.id("userId") }
                    publishViewerPoll(ticket, pair, viewers)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    publishViewerPoll(ticket, pair, null)
                }
            }
        }
    }

    // The watched screen and its consumer, or 0 and null when nothing is watched.
    private fun selectedViewer(): Pair<Int, String?> = watching to consumers["$watching:screen"]?.id

    private suspend fun publishViewerPoll(
        ticket: Long,
        pair: Pair<Int, String?>,
        viewers: List<Int>?
    ) = serialized(ticket) {
        // The selection is read again because it may have changed during the network calls; a
        // stale result is then dropped. Null viewers mark them as unavailable.
        publishCurrentScreenViewers(pair, { selectedViewer() }, viewers) { shown ->
            withContext(Dispatchers.Main) { screenViewers = shown.orEmpty(); viewersAvailable = shown != null }
        }
    }

    // ── receiving ──

    private class ConsumerListener : Consumer.Listener {
        override fun onTransportClose(consumer: Consumer) = Unit
    }

    suspend fun consume(remote: Int, kind: String) {
        // Shared screen audio is first filtered by whether the remote advertises a screen, is the
        // one being watched, and is in stoppedAudio.
        if (kind == "screen_audio" && !shouldReceiveSharedAudio(availableScreens.containsKey(remote), watching == remote, remote in stoppedAudio)) return
        val key = "$remote:$kind"
        // A current of 0 means no channel, so nothing is consumed.
        if (consumers.containsKey(key) || current == 0) return
        // Requested paused so no media flows before the local consumer and mixer are ready; device
        // and recv must already be set or !! throws.
        val response = mediaMutate("voice.consume", obj("remoteId" to remote, "kind" to kind, "paused" to true, "rtpCapabilities" to JSONObject(device!!.rtpCapabilities)))
        val json = jo(response)
        // Any kind containing "audio", such as "screen_audio", becomes an audio consumer; every
        // other kind becomes video.
        val consumer = recv!!.consume(ConsumerListener(), s(json, "consumerId"), s(json, "producerId"), if (kind.contains("audio")) "audio" else "video", json.getJSONObject("consumerRtpParameters").toString())
        consumers[key] = consumer
        val track = consumer.track
        try {
            if (track is AudioTrack) audioMixer.attach(track, remote, { track.setEnabled(it) }, track::setVolume, kind)
            mediaMutate("voice.resumeConsumer", obj("remoteId" to remote, "kind" to kind, "consumerId" to consumer.id))
        } catch (error: Exception) {
            // The entry is removed and the consumer is disposed under NonCancellable, so cleanup
            // completes even if the caller was cancelled, and then the error is rethrown.
            consumers.remove(key)
            withContext(NonCancellable) { disposeConsumer(consumer) }
            throw error
        }
        if (kind == "screen") {
            watching = remote
            stoppedAudio.remove(remote)
        }
        // Video is shown on the main thread; only the "screen" kind gets a control source,
        // carrying the remote, the producer id and the ticket at this moment.
        if (track is VideoTrack) withContext(Dispatchers.Main) {
            video = track
            if (kind == "screen") watchedMemberId = remote
            controlSource = if (kind == "screen") RemoteControlSource(remote, s(json, "producerId"), activeTicket) else null
        }
    }

    /**
     * Asks the server for its current producers, disposes consumers it reports as stale and records
     * which screens exist, then receives each audio, shared-audio and watched-screen stream. Each
     * remote step reads activeTicket first and passes it to lifecycle.check after every await.
     */
    internal suspend fun reconcile() {
        val ticket = activeTicket
        val producers = jo(rpc.query("voice.getProducers"))
        lifecycle.check(ticket)
        val existingMedia = consumers.mapValues { it.value.id }
        val existingProducers = consumers.mapValues { it.value.producerId }
        // Both snapshots share the consumer keys, letting the helper compare ids and producer ids
        // per key against the server's list.
        for (stale in obsoleteMediaConsumers(producers, existingProducers, existingMedia)) {
            consumers.remove(stale)?.let { disposeConsumer(it) }
        }
        producers.optJSONArray("remoteScreenIds")?.let { remoteScreens ->
            val screens = (0 until remoteScreens.length()).map { remoteScreens.getInt(it) }.toSet()
            val videos = rows(producers, "videoProducerVersions")
                .filter { it.s("kind") == "screen" }
                .associate { it.id("remoteId") to it.s("producerId") }
            // Drops screens the server no longer lists, before new ones are filled in.
            availableScreens.keys.retainAll(screens)
            screens.forEach { screen ->
                val producerId = videos[screen]
                if (!producerId.isNullOrEmpty()) {
                    availableScreens[screen] = producerId
                } else {
                    // putIfAbsent keeps a producer id seen earlier. With screens {3,5} and a
                    // producer only for 3, screen 3 gets its id and screen 5 keeps its old value
                    // or "".
                    availableScreens.putIfAbsent(screen, "")
                }
            }
            // Shared audio is kept only for the watched screen.
            screens.filter { it != watching }.forEach { consumers.remove("$it:screen_audio")?.let { consumer -> disposeConsumer(consumer) } }
        }
        listOf("remoteAudioIds" to "audio", "remoteScreenAudioIds" to "screen_audio").forEach { (field, kind) ->
            val remoteIds = producers.optJSONArray(field) ?: return@forEach
            repeat(remoteIds.length()) { index ->
                val remoteId = remoteIds.getInt(index)
                // Screen audio is received only when shouldReceiveSharedAudio agrees, given
                // whether the screen is known, is watched and had its audio stopped.
                if (kind == "screen_audio" && !shouldReceiveSharedAudio(availableScreens.containsKey(remoteId), remoteId == watching, remoteId in stoppedAudio)) {
                    return@repeat
                }
                receiveAvailable(remoteId, kind)
            }
        }
        // Re-consumes the watched screen only while it is still listed.
        if (watching != 0 && watching in availableScreens) receiveAvailable(watching, "screen")
    }

    private suspend fun receiveAvailable(remote: Int, kind: String) {
        try {
            consume(remote, kind)
        } catch (exception: CancellationException) {
            // Rethrown so coroutine cancellation still stops the caller.
            throw exception
        } catch (_: Exception) {
            // A missing consumer is the absent state in reconcile's desired-vs-actual loop.
            Log.w("InoriVoice", "Receive negotiation failed ($kind); will reconcile")
        }
    }

    /**
     * Audio is detached from the mixer and video sinks are cleared before the consumer closes and
     * the track is disposed. A failure in any step is logged and the next step still runs.
     */
    internal suspend fun disposeConsumer(consumer: Consumer) {
        val track = consumer.track
        if (track is AudioTrack) {
            runCatching { audioMixer.detach(track) }
                .onFailure { DiagnosticLog.record("audio-detach", it) }
        }
        (track as? VideoTrack)?.let { clearVideo(it) }
        runCatching { consumer.close() }
            .onFailure { DiagnosticLog.record("consumer-close", it) }
        runCatching { track.dispose() }
            .onFailure { DiagnosticLog.record("track-release", it) }
        runCatching { consumer.dispose() }
            .onFailure { DiagnosticLog.record("consumer-dispose", it) }
    }

    // ── video sinks ──

    fun attachVideo(track: VideoTrack, sink: VideoSink) {
        // Only a track this engine currently exposes as remote, camera or shared video can be
        // attached; any other track is ignored and no sink is added.
        if (video !== track && localCameraVideo !== track && localSharedVideo !== track) {
            return
        }
        track.addSink(sink)
        sinks[sink] = track
    }

    fun detachVideo(sink: VideoSink) {
        sinks.remove(sink)?.removeSink(sink)
    }

    private fun detachSinks() {
        sinks.keys.toList().forEach(::detachVideo)
    }

    /**
     * The default argument targets the current remote video; with a null track nothing is removed
     * and video is left unchanged.
     */
    internal suspend fun clearVideo(track: VideoTrack? = video) {
        withContext(Dispatchers.Main) { ClearVideoAction(track, this@VoiceEngine).run() }
    }

    // ── watching screens ──

    suspend fun watch(remote: Int) = serialized {
        withContext(Dispatchers.Main) { watchLoading = true }
        try {
            // The old watch is stopped before watching changes, and clearing stoppedAudio lets
            // this remote's screen audio pass the filter in consume.
            stopWatchInternal(); watching = remote; stoppedAudio.remove(remote); consume(remote, "screen"); receiveAvailable(remote, "screen_audio")
        } catch (error: Exception) {
            withContext(NonCancellable) { stopWatchInternal() }
            throw error
        } finally {
            // The loading flag clears on success, failure and cancellation alike.
            withContext(NonCancellable + Dispatchers.Main) { watchLoading = false }
        }
    }

    internal suspend fun watchAdvanced(screen: AdvancedScreen) = serialized { AdvancedWatch(screen, this).run() }

    /**
     * Returns false without touching state when another remote is watched or stillCurrent reports
     * the caller as stale; otherwise it tears down and returns true.
     */
    suspend fun stopWatch(expectedOwner: Int, stillCurrent: () -> Boolean = { true }): Boolean = serialized {
        if (watching != expectedOwner) return@serialized false
        if (!stillCurrent()) return@serialized false
        withContext(Dispatchers.Main) { watchLoading = true }
        try { stopWatchInternal() } finally { withContext(NonCancellable + Dispatchers.Main) { watchLoading = false } }
        true
    }

    // Stops watching the current remote screen share and asks the server to close its consumers.
    internal suspend fun stopWatchInternal() {
        releaseAdvancedViewer()
        val remote = watching
        // Zero means nothing was watched, so it is never recorded in stoppedAudio.
        if (remote != 0) stoppedAudio += remote
        watching = 0
        withContext(Dispatchers.Main) { screenViewers = emptyList(); viewersAvailable = false; watchedMemberId = 0 }
        // Consumer keys are "<remoteId>:<kind>", so remote 7 looks up "7:screen" and
        // "7:screen_audio"; absent entries are skipped.
        val released = listOf("screen", "screen_audio").mapNotNull { kind -> consumers.remove("$remote:$kind")?.let { Triple(kind, it.id, it) } }
        // Audio is detached from the mixer and video cleared before any consumer is disposed.
        released.forEach { (_, _, consumer) -> (consumer.track as? AudioTrack)?.let(audioMixer::detach) }
        clearVideo()
        released.forEach { (_, _, consumer) -> disposeConsumer(consumer) }
        released.forEach { (kind, consumerId, _) ->
            runCatching { withTimeout(2_000) {
                mediaMutate("voice.closeConsumer", obj("remoteId" to remote, "kind" to kind, "consumerId" to consumerId))
            } }
        }
    }

    private fun monitorAdvancedScreens(ticket: Long, channel: Int) {
        advancedMonitor = scope.launch { pollAdvancedScreens(channel, ticket) }
    }

    // Every few seconds while the ticket is current, asks whether this user may publish an advanced
    // screen and which advanced screens are live in the channel.
    private suspend fun pollAdvancedScreens(channel: Int, ticket: Long) {
        while (scope.isActive && lifecycle.current(ticket) && current == channel) {
            try {
                val input = obj("channelId" to channel)
                val allowed = monitorAdvancedScreensAllowed(input)
                val sessions = rows(monitorAdvancedScreensSessions(input), "sessions").map(AdvancedScreen::read)
                withContext(Dispatchers.Main) {
                    if (lifecycle.current(ticket)) { updateAdvancedScreenCapability(allowed && canShareScreen()); advancedScreens = sessions }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: RpcFailure) {
                if (error.deniesAdvancedScreenAccess()) {
                    withContext(Dispatchers.Main) { updateAdvancedScreenCapability(false); advancedScreens = emptyList() }
                    return
                }
            } catch (_: Exception) {
            }
            delay(5_000)
        }
    }

    /**
     * These four codes count as refusals; any other code gives false.
     */
    fun RpcFailure.deniesAdvancedScreenAccess(): Boolean =
        code == "FORBIDDEN" || code == "NOT_FOUND" || code == "PRECONDITION_FAILED" || code == "UNAUTHORIZED"

    fun renewAdvancedScreen(ticket: Long, screen: AdvancedScreen, role: String, initial: AgoraScreenCredentials, media: AgoraScreenMedia.Connection, close: suspend () -> Unit): Job =
        scope.launch { keepAdvancedScreenRenewed(this, initial, ticket, screen, role, media, close) }

    // Detaches the watched screen share, then frees its viewer, track and source.
    internal suspend fun releaseAdvancedViewer() {
        // Renewal is cancelled first, and each close or dispose is wrapped so one failure does not
        // skip the rest.
        advancedReceiveRenewal?.cancel(); advancedReceiveRenewal = null; advancedTrack?.let { clearVideo(it) }; withContext(Dispatchers.Main) { watchedAdvancedScreen = null; advancedWatchingStats = null }; runCatching { advancedViewer?.close() }; advancedViewer = null; runCatching { advancedTrack?.dispose() }; advancedTrack = null; runCatching { advancedSource?.dispose() }; advancedSource = null; closeAdvancedMediaIfIdle()
    }
    internal fun closeAdvancedMediaIfIdle() {
        if (advancedPublisher == null && advancedViewer == null) runCatching { advancedMedia.close() }
    }

    // ── microphone, deafen and volumes ──

    fun mute(value: Boolean) {
        // Without focus the microphone stays muted whatever value is passed.
        microphoneGate.setMuted(value || !focusAllowed)
    }
    fun deafen(value: Boolean) {
        audioMixer.deafen(value)
        // The viewer volume is recomputed so deafening also silences shared-screen playback.
        scope.launch { suppressSharedPlayback = value; watchedAdvancedScreen?.let { advancedViewer?.volume(advancedVolume(it.publisherId)) } }
    }
    fun refreshUserVolume(userId: Int) {
        audioMixer.refresh(userId)
        scope.launch { watchedAdvancedScreen?.takeIf { it.publisherId == userId }?.let { advancedViewer?.volume(advancedVolume(userId)) } }
    }
    internal fun advancedVolume(userId: Int): Int {
        // screenVolume 1.5 gives 150 and 5.0 gives 500, clamped to 400; deafened or muted gives 0.
        val volume = localAudioLevel(userId); return if (suppressSharedPlayback || volume.muted) 0 else (volume.screenVolume * 100).toInt().coerceIn(0, 400)
    }

    // ── camera ──

    suspend fun toggleCamera(ticket: Long) {
        serialized(ticket) {
            withContext(Dispatchers.Main) { cameraBusy = true }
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
                    val factory = factory ?: kotlin.error("\u8bf7\u5148\u8fde\u63a5\u8bed\u97f3 / Connect to voice first")
                    val transport = send ?: kotlin.error("\u8bed\u97f3\u5c1a\u672a\u5c31\u7eea / Voice is not ready")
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
                        override fun onCameraError(errorDescription: String?) = lost(errorDescription)
                        override fun onCameraDisconnected() = lost(null)
                        override fun onCameraFreezed(errorDescription: String?) = Unit
                        override fun onCameraOpening(cameraName: String?) = Unit
                        override fun onFirstFrameAvailable() = Unit
                        override fun onCameraClosed() = Unit

                        // Events from a camera of an earlier session or toggle are ignored.
                        private fun lost(description: String?) {
                            if (activeTicket == sessionTicket && cameraGeneration == generation) {
                                cameraFailed(sessionTicket, generation, description ?: "\u6444\u50cf\u5934\u5df2\u65ad\u5f00 / Camera disconnected")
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
                            cameraOn = true
                            cameraMirrored = enumerator.isFrontFacing(device)
                            localCameraVideo = videoTrack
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
                withContext(NonCancellable + Dispatchers.Main) { cameraBusy = false }
            }
        }
    }

    fun cameraFailed(ticket: Long, generation: Long, description: String) {
        // Work is launched on scope, so cameraFailed returns at once and its callers never wait on
        // the ticket check.
        scope.launch {
            // Ignore failures reported for a voice session that is no longer current.
            if (!lifecycle.current(ticket)) return@launch
            serialized(ticket) { onCameraFailure(generation, description) }
        }
    }

    // A failure of the camera that is still open releases it, tells the server and shows the
    // description; a failure of an earlier camera is ignored.
    private suspend fun onCameraFailure(generation: Long, description: String) {
        if (generation != cameraGeneration || camera == null) return
        releaseCamera()
        clearCameraState()
        error(description)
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
        // Only the camera flag moves to the main dispatcher; the disposal below runs back on the
        // caller's context.
        withContext(Dispatchers.Main) { cameraOn = false }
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

    // ── screen sharing ──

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

    internal suspend fun startAdvancedPublisher(ticket: Long, capture: ScreenShareCapture, permission: Intent, peerFactory: PeerConnectionFactory, quality: ScreenShareQuality, captureAudio: Boolean, preference: ScreenSharePreference) {
        // The connection revision is recorded as soon as capture starts.
        capture.startVideo(permission, peerFactory, egl); advancedPublishRevision = rpc.connectionRevision
        val response = withTimeout(5_000) { jo(mediaMutate("voice.startAdvancedScreen", obj("channelId" to current))) }
        // check throws if the session belongs to another channel or publisher, aborting before any
        // credentials are used.
        val screen = AdvancedScreen.read(response.getJSONObject("session")); check(screen.channelId == current && screen.publisherId == ownUserId()); advancedPublished = screen
        val credentials = AgoraScreenCredentials(response.getJSONObject("credentials")); val local = advancedMedia.publisher(credentials, quality, preference) { scope.launch { serialized { if (screenCapture === capture) stopScreenShareInternal() } } }
        // The publisher gets 12 seconds to start, and sharing permission is checked again on the
        // main thread before the session is confirmed.
        advancedPublisher = local; local.start(captureAudio); withTimeout(12_000) { startAdvancedPublisher(capture, local, captureAudio) }; check(withContext(Dispatchers.Main) { canShareScreen() })
        withTimeout(5_000) { mediaMutate("voice.confirmAdvancedScreen", screen.input().put("hasAudio", captureAudio)) }
        // When the renewal gives up, stop sharing unless a newer capture has taken over.
        advancedSendRenewal = renewAdvancedScreen(ticket, screen, "publisher", credentials, local) { if (screenCapture === capture) stopScreenShareInternal() }
    }

    internal suspend fun updateAdvancedScreenPreference(sessionId: String, preference: ScreenSharePreference) {
        serialized {
            val screen = advancedPublished
            // Updates for a session other than the one currently published are dropped.
            if (screen?.id != sessionId) return@serialized
            val active = advancedPublisher ?: return@serialized
            screenCapture?.requireActive()
            active.updatePreference(preference)
            withContext(Dispatchers.Main) { updateAdvancedScreenPreference(preference, sessionId) }
        }
    }

    suspend fun stopScreenShare() {
        val active = screenCapture ?: return
        // Capture is cancelled before waiting for serialized, so it halts at once; the identity
        // check then skips teardown if another share replaced it.
        active.cancelCapture()
        serialized {
            if (screenCapture === active) stopScreenShareInternal()
        }
    }

    // Stops screen sharing: releases the local capture, then closes the screen audio producer,
    // its transport and the screen producer, logging any failure. Every remote step has its own
    // three-second timeout.
    internal suspend fun stopScreenShareInternal() {
        // A null capture means no share is active, so the method does nothing.
        val capture = screenCapture ?: return
        // These are read before releaseScreenShare runs, so the close calls use the ids held on
        // entry.
        val producerId = capture.getProducerId()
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

    // Tears down local screen sharing; the server is told to stop the advanced
    // session only if it was published on the current connection.
    internal suspend fun releaseScreenShare() {
        // The capture is read into a local first, so other readers see null at once while it can
        // still be released later.
        val capture = screenCapture
        screenCapture = null
        recordingPlayback = null
        screenAudio?.close()
        screenAudio = null
        screenAudioId = null
        screenAudioTransportId = null
        withContext(Dispatchers.Main) {
            // The matching keys are copied to a list before detaching.
            localSharedVideo?.let { track ->
                sinks.filterValues { it === track }.keys.toList().forEach(::detachVideo)
            }
            localSharedVideo = null
            advancedPublishingStatus = null
            screenSharing = false
            sharingDeviceAudio = false
            screenBusy = false
        }
        advancedSendRenewal?.cancel()
        advancedSendRenewal = null
        runCatching { advancedPublisher?.close() }
        advancedPublisher = null
        capture?.release()
        closeAdvancedMediaIfIdle()
        // Both values are read and then reset, so a repeated call finds nothing to stop.
        val active = advancedPublished
        val revision = advancedPublishRevision
        advancedPublished = null
        advancedPublishRevision = -1
        // If the share was published on revision 3 and a reconnect moved rpc to 4, the server call
        // is skipped.
        if (active == null || !rpc.connected || rpc.connectionRevision != revision) return
        // The call is bounded to two seconds, and any failure or timeout is ignored.
        runCatching { withTimeout(2_000) { rpc.mutate("voice.stopAdvancedScreen", active.input()) } }
    }

    // ── leaving ──

    /**
     * Returns the Job produced by stop(true), so callers can wait on it.
     */
    fun close(): Job = stop(true)

    fun suspendForReconnect(): Job {
        return stop(false)
    }

    // Invalidates the lifecycle ticket and cancels pending capture and viewer waits at once, then
    // launches a coroutine that, under the new ticket, resets UI state on the main thread before
    // disposing native objects.
    private fun stop(stopService: Boolean): Job {
        val ticket = lifecycle.invalidate()
        connectedChannel = 0
        microphoneGate.detach()
        // Called synchronously, before the coroutine is queued, so blocked capture and viewer waits
        // end promptly.
        screenCapture?.cancelCapture()
        advancedViewer?.cancelWaits()
        var screenTrack: VideoTrack? = null
        return scope.launch {
            serialized(ticket) {
                withContext(Dispatchers.Main) {
                    detachSinks()
                    // The track is taken on the main thread and disposed only after the UI state is
                    // cleared.
                    screenTrack = localSharedVideo
                    localSharedVideo = null
                    advancedPublishingStatus = null
                    screenSharing = false
                    sharingDeviceAudio = false
                }
                screenTrack?.let { track ->
                    runCatching { withContext(Dispatchers.Main) { track.dispose() } }
                    screenTrack = null
                }
                closeInternal(stopService)
            }
        }
    }

    // Media teardown: stops timers and monitors, releases consumers, producers, transports,
    // tracks and the device, restores audio state and finally reports the disconnected state.
    // Teardown runs in a fixed order: first the jobs and UI-facing state, then subscriptions and
    // consumers, then producer, transports, track, source, device, factory and audio module, then
    // audio focus and mode, and last the optional service stop and the state report.
    private suspend fun closeInternal(stopService: Boolean) {
        Log.i("InoriVoice", "media cleanup begin")
        watchdog?.cancel(); telemetry?.cancel(); telemetry = null; viewerPolling?.cancel(); viewerPolling = null
        advancedMonitor?.cancel(); advancedMonitor = null
        speakingMeters.clear(); availableScreens.clear()
        // UI-visible session state is reset on the main thread, before any native resource is
        // released.
        withContext(Dispatchers.Main) { connectedChannel = 0; speakingUsers = emptySet(); screenViewers = emptyList(); viewersAvailable = false; watchLoading = false; watchedMemberId = 0; updateAdvancedScreenCapability(false); advancedScreens = emptyList() }
        watchdog = null
        releaseAdvancedViewer()
        clearVideo()
        reconciliation?.cancel(); reconciliation = null
        // Each id goes to rpc.unsubscribe and the list is then emptied, so a repeated teardown
        // sends no unsubscribes.
        subscriptionIds.forEach(rpc::unsubscribe); subscriptionIds.clear()
        stoppedAudio.clear()
        audioMixer.recordOnlyShare(null)
        current = 0; watching = 0
        // Each consumer gets its own try, so one failed release is recorded and the rest are still
        // disposed.
        consumers.values.toList().forEach { try { disposeConsumer(it) } catch (e: Exception) { DiagnosticLog.record("consumer-release", e) } }; consumers.clear()
        microphoneGate.detach()
        releaseScreenShare()
        releaseCamera()
        // Every close and dispose sits in runCatching so a failure cannot stop later releases; the
        // producer goes before the transports and the factory before the audio module.
        runCatching { producer?.close() }
        runCatching { producer?.dispose() }; producer = null
        runCatching { send?.close() }
        runCatching { send?.dispose() }; send = null
        runCatching { recv?.close() }
        runCatching { recv?.dispose() }; recv = null
        runCatching { track?.dispose() }; track = null
        runCatching { source?.dispose() }; source = null
        runCatching { device?.dispose() }; device = null; routerCapabilities = null
        runCatching { factory?.dispose() }; factory = null
        runCatching { adm?.release() }; adm = null
        runCatching { focus?.let { audio.abandonAudioFocusRequest(it) } }
        focus = null
        // Routing is stopped on the main thread; a failure here is swallowed and teardown
        // continues.
        runCatching {
            withContext(Dispatchers.Main) { audioRouting.stop() }
            audio.mode = AudioManager.MODE_NORMAL
        }
        // The service is stopped only when the caller asks for it.
        if (stopService) withContext(Dispatchers.Main) {
            app.stopService(Intent(app, VoiceService::class.java))
            VoiceService.markStopping()
        }
        withContext(Dispatchers.Main) { video = null; controlSource = null; node = ""; cameraOn = false; localCameraVideo = null }
        Log.i("InoriVoice", "media cleanup complete")
        // Runs last, after every resource has been released.
        state("\u5df2\u65ad\u5f00 / Disconnected")
    }

    companion object {
        // Rethrows a Throwable unchanged, so that callers can raise it without wrapping it.
        private fun rethrow(thrown: Throwable): RuntimeException = throw thrown
    }
}

/**
 * Shared screen audio is received only for a screen the server lists, while it is the watched one
 * and its audio was not stopped.
 */
internal fun shouldReceiveSharedAudio(advertised: Boolean, watched: Boolean, stopped: Boolean): Boolean =
    advertised && watched && !stopped

/**
 * The consumer keys whose producer the server no longer lists: an audio or shared-audio consumer
 * whose remote is missing from remoteAudioIds or remoteScreenAudioIds, a screen consumer whose
 * remote is missing from remoteScreenIds, or any consumer whose producer id no longer matches the
 * server's current producer for that remote and kind.
 */
internal fun obsoleteMediaConsumers(producers: JSONObject, existingProducers: Map<String, String>, existingMedia: Map<String, String>): List<String> {
    fun ids(field: String) = producers.optJSONArray(field)?.let { a -> (0 until a.length()).map { a.optInt(it) }.toSet() }
    val listed = mapOf("audio" to ids("remoteAudioIds"), "screen_audio" to ids("remoteScreenAudioIds"), "screen" to ids("remoteScreenIds"))
    val versions = rows(producers, "producerVersions") + rows(producers, "videoProducerVersions")
    return existingMedia.keys.filter { key ->
        val remote = key.substringBefore(':').toIntOrNull() ?: return@filter true
        val kind = key.substringAfter(':')
        val present = listed[kind]?.contains(remote) ?: true
        val version = versions.firstOrNull { it.id("remoteId") == remote && it.s("kind") == kind }?.s("producerId")
        !present || (!version.isNullOrEmpty() && version != existingProducers[key])
    }
}
