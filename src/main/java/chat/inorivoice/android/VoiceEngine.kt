/*
 * Holds one Android voice session: a mediasoup device with send and receive transports, a WebRTC
 * audio track, optional camera and screen-share video, and Compose-observable fields that the UI
 * reads. Work launched in scope runs on one background thread, and any uncaught failure there is
 * printed and then passed to recover. Transport state changes go through transportChanged, which
 * checks the lifecycle ticket, updates health on the main thread and publishes its presentation
 * string through state. A separate advanced screen path keeps its own publisher, viewer, renewal
 * and monitor jobs alongside the mediasoup objects.
 */
package chat.inorivoice.android

import android.app.Application
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.SendTransport
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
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
    // changed only from those coroutines are not changed concurrently.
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
    // Only transportChanged writes this, and a value of 0 means health does not report a
    // connection.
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
    internal var advancedWatchingStats by mutableStateOf<StateFlow<AdvancedScreenStats>?>(null)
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
    private var advancedSendRenewal: Job? = null
    private var advancedMonitor: Job? = null
    private var advancedPublishRevision = -1
    private var reconciliation: Job? = null
    private var viewerPolling: Job? = null
    private var watchdog: Job? = null
    internal var current = 0
    internal var routerCapabilities: String? = null
    internal var watching = 0
    internal var activeTicket = 0L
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
    internal var cameraGeneration = 0L
    private var cameraThread: SurfaceTextureHelper? = null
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
    // Linked maps keep insertion order, so iteration visits sinks and consumers in the order they
    // were added.
    internal val sinks = linkedMapOf<VideoSink, VideoTrack>()
    internal val consumers = linkedMapOf<String, Consumer>()
    internal var screenAudioId: String? = null
    internal var screenAudioTransportId: String? = null
    internal var screenAudio: PlaybackAudioPublisher? = null
    // Volatile for the same cross-thread visibility as the other volatile fields.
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
    var controlSource by mutableStateOf<VideoTrack?>(null)
    var cameraOn by mutableStateOf(false)
    var localCameraVideo by mutableStateOf<VideoTrack?>(null)
    var cameraMirrored by mutableStateOf(true)
    var cameraBusy by mutableStateOf(false)
    var node by mutableStateOf("")
    // The system AudioManager, looked up once when the engine is constructed.
    private val audio = app.getSystemService(AudioManager::class.java)
    private val audioRouting = VoiceAudioRouting(app)
    private var focus: AudioFocusRequest? = null
    // Volatile so a change to whether focus is allowed is seen across threads.
    @Volatile
    private var focusAllowed = false
    private val subscriptionIds = mutableListOf<Int>()
    // As a set, stoppedAudio holds each user id at most once, however often it is added.
    internal val stoppedAudio = mutableSetOf<Int>()
}
