/*
 * Joins a voice channel on Android by setting up audio focus, a WebRTC peer connection factory
 * with its audio device module, a mediasoup device loaded with the router's capabilities, one send
 * and one receive transport, and a microphone producer. Each join takes a ticket from
 * VoiceLifecycle and checks it again after each step that can wait. The focus listener and the
 * microphone gate ignore events once lifecycle.current(ticket) is false. The microphone track is
 * enabled only through MicrophoneGate, which combines the user's mute with audio focus. Watchdog
 * and reconciliation jobs then run on an IO scope owned by the engine.
 */
package chat.inorivoice.android

import android.app.Application
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.RecvTransport
import io.github.crow_misia.mediasoup.SendTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

internal class VoiceEngine(
  private val app: Application,
  private val state: (String) -> Unit,
  private val inputMuted: () -> Boolean,
  private val audioFocusChanged: (Boolean) -> Unit,
) {
  private val audio = app.getSystemService(AudioManager::class.java)
  private val lifecycle = VoiceLifecycle()
  private val health = VoiceTransportHealth()
  private val microphoneGate = MicrophoneGate()
  /**
   * All launched jobs share one parent Job, so cancelling it stops the watchdog and reconciliation
   * loops together.
   */
  private val scope = CoroutineScope(Dispatchers.IO + Job())
  private var device: Device? = null
  private var routerCapabilities: String? = null
  private var send: SendTransport? = null
  private var recv: RecvTransport? = null
  private var factory: PeerConnectionFactory? = null
  private var adm: JavaAudioDeviceModule? = null
  private var source: org.webrtc.AudioSource? = null
  private var track: org.webrtc.AudioTrack? = null
  private var producer: Producer? = null
  private var focus: AudioFocusRequest? = null
  private var watchdog: Job? = null
  private var reconciliation: Job? = null
  /**
   * Holds the ticket of the latest join that got past its first check, and stays 0 until a join
   * does.
   */
  private var activeTicket: Long = 0
  private var current = 0
  /**
   * Volatile because it is written from the audio focus listener as well as from the join
   * coroutine.
   */
  @Volatile private var focusAllowed = false
  /**
   * Follows the deafen flag of the most recent join.
   */
  private var suppressSharedPlayback = false

  // Closes any previous session, then joins the channel: audio focus, WebRTC factory,
  // mediasoup device and transports, microphone producer and the background jobs.
  suspend fun join(
    channel: Int,
    mute: Boolean,
    deafen: Boolean,
    resumeOnly: Boolean,
  ) = serialized {
    val ticket = lifecycle.ticket()
    // Tears down the previous session but keeps the service running, because a new session follows
    // at once.
    closeInternal(stopService = false)
    // Checked again after the close because the close can suspend, and another join may take a
    // newer ticket meanwhile.
    lifecycle.check(ticket)
    activeTicket = ticket
    suppressSharedPlayback = deafen
    health.reset(SystemClock.elapsedRealtime())
    Log.i("InoriVoice", "join begin")
    current = channel
    state("连接中 / Connecting")
    withContext(Dispatchers.Main) { connectSignaling() }
    // Waits at most 5000 ms for the channels flow to emit true; if it does not, withTimeout throws
    // and the join ends here.
    withTimeout(5_000) { channels.first { it } }
    lifecycle.check(ticket)
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    withContext(Dispatchers.Main) {
      // Reset on the main thread, where the other code that reads these fields also runs them.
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
        // Any focus change other than a full gain clears focusAllowed, including transient losses.
        focusAllowed = changed == AudioManager.AUDIOFOCUS_GAIN
        // Every negative change (loss, transient loss, can duck) mutes the gate. A later gain only
        // updates focusAllowed and does not unmute here.
        if (changed < 0) microphoneGate.setMuted(true)
        audioFocusChanged(changed == AudioManager.AUDIOFOCUS_GAIN)
        if (changed == AudioManager.AUDIOFOCUS_LOSS) state("音频焦点被占用 / Audio interrupted")
      }
      .build()
    focus = request
    // If the request is denied, focusAllowed stays false and the microphone starts muted when the
    // gate is set up below.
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
        if (recorder != null && microphoneGate.isSending()) {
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
    }
    val created = Device(factory!!).also { device = it }
    val capabilities = joined.getJSONObject("routerRtpCapabilities").toString()
    routerCapabilities = capabilities
    // The device must be loaded with the router capabilities before any transport is created from
    // it.
    created.load(capabilities)

    val sendDescription = mediaMutate("voice.createProducerTransport").jo()
    send = created.createSendTransport(
      sendTransportListener(ticket, channel),
      sendDescription.s("id"),
      sendDescription.getJSONObject("iceParameters").toString(),
      sendDescription.getJSONArray("iceCandidates").toString(),
      sendDescription.getJSONObject("dtlsParameters").toString(),
    )
    val receiveDescription = mediaMutate("voice.createConsumerTransport").jo()
    recv = created.createRecvTransport(
      recvTransportListener(ticket, channel),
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
      newProducerListener(),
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
    // The loops start last, only after every transport and the producer exist, and they carry this
    // join's ticket.
    watchdog = scope.launch { watchdogLoop(ticket) }
    reconciliation = scope.launch { reconciliationLoop(ticket) }
  }

}
