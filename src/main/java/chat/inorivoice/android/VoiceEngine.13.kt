/*
 * Manages one voice session's media: a mediasoup Device with send and receive transports, a WebRTC
 * factory and audio device module, a local audio source, track and producer, remote consumers, and
 * several background jobs. Fields are nullable or cleared collections so that closeInternal can
 * bring everything back to an idle state. Teardown runs in a fixed order: first the jobs and
 * UI-facing state, then subscriptions and consumers, then producer, transports, track, source,
 * device, factory and audio module, then audio focus and mode, and last the optional service stop
 * and the state report.
 */
package chat.inorivoice.android

import android.app.Application
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.SendTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

class VoiceEngine(
    private val app: Application,
    private val rpc: Rpc,
    private val scope: CoroutineScope,
    private val state: (String) -> Unit,
) {
    /**
     * Starts from the stored mute preference and is detached during teardown.
     */
    private val microphoneGate = MicrophoneGate(loadMutePreference())
    /**
     * Starts from the stored audio preferences; teardown clears its record-only share by passing
     * null.
     */
    private val audioMixer = ParticipantAudioMixer(loadAudioPreferences())

    private var device: Device? = null
    private var send: SendTransport? = null
    private var recv: RecvTransport? = null
    private var factory: PeerConnectionFactory? = null
    private var adm: JavaAudioDeviceModule? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var producer: Producer? = null
    private var reconciliation: Job? = null
    /**
     * Used to abandon audio focus and to return the audio mode to MODE_NORMAL on teardown.
     */
    private val audio: AudioManager = app.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var watchdog: Job? = null
    private var telemetry: Job? = null
    private var viewerPolling: Job? = null
    private var advancedMonitor: Job? = null
    private val availableScreens = mutableMapOf<Int, String>()
    private val speakingMeters = mutableMapOf<Int, SpeakingMeter>()
    private val subscriptionIds = mutableListOf<Int>()
    /**
     * Teardown disposes a copied list of its values, so iteration does not depend on this map
     * staying unchanged while each consumer is released.
     */
    private val consumers = LinkedHashMap<String, Consumer>()
    private val stoppedAudio = mutableSetOf<Int>()
    private var routerCapabilities: String? = null
    /**
     * Both counters start at 0 and are set back to 0 on teardown.
     */
    private var current = 0
    private var watching = 0

    // Media teardown: stops timers and monitors, releases consumers, producers, transports,
    // tracks and the device, restores audio state and finally reports the disconnected state.
    private suspend fun closeInternal(stopService: Boolean) {
        Log.i("InoriVoice", "media cleanup begin")
        watchdog?.cancel(); telemetry?.cancel(); telemetry = null; viewerPolling?.cancel(); viewerPolling = null
        advancedMonitor?.cancel(); advancedMonitor = null
        speakingMeters.clear(); availableScreens.clear()
        // UI-visible session state is reset on the main thread, before any native resource is
        // released.
        withContext(Dispatchers.Main) { connectedChannel = 0; speakingUsers = emptySet(); screenViewers = emptyList(); viewersAvailable = false; watchLoading = false; updateAdvancedScreenCapability(false); advancedScreens = emptyList() }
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
        withContext(Dispatchers.Main) { video = null; controlSource = null; node = ""; cameraOn = false }
        Log.i("InoriVoice", "media cleanup complete")
        // Runs last, after every resource has been released.
        state("\u5df2\u65ad\u5f00 / Disconnected")
    }
}
