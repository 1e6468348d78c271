/*
 * Runs the media side of a voice call on its own engine thread, built from a single-thread
 * executor. Call work goes through serialized with the ticket of the call it was started for, so
 * work from an ended call is never applied. The subscriptions capture activeTicket when they are
 * installed and pass producer events to onNewProducer and onProducerClosed, which launch on scope.
 * Compose state fields expose video, camera and screen-share state to the UI. The sinks map
 * records which track feeds each sink, so clearVideo and detachVideo can undo attachments.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.crow_misia.mediasoup.Consumer
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.EglBase
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class VoiceEngine(
  internal val rpc: Rpc,
  private val audioMixer: ParticipantAudioMixer,
  val audioRouting: VoiceAudioRouting,
) {
  /**
   * Ticket of the current call; mediaMutate and installSubscriptions read it, and lifecycle checks
   * it.
   */
  internal var activeTicket: Long = 0L

  @Volatile internal var screenCapture: ScreenShareCapture? = null

  /**
   * A single thread means blocks run through serialized never overlap one another.
   */
  private val dispatcher: ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor().asCoroutineDispatcher()

  internal val scope = CoroutineScope(Job() + dispatcher)

  internal val lifecycle = VoiceLifecycle()

  /**
   * Maps each attached sink to the track feeding it; detachVideo removes a sink from whichever
   * track is recorded here.
   */
  internal val sinks = LinkedHashMap<VideoSink, VideoTrack>()

  private val subscriptionIds = mutableListOf<Int>()

  // Runs block on the engine thread, only while ticket still names the live call.
  private suspend fun <T> serialized(ticket: Long, block: suspend () -> T): T =
    withContext(dispatcher) { lifecycle.use(ticket, block) }

  // The ticket is checked again after the reply, so a reply for an ended call is dropped.
  private suspend fun mediaMutate(path: String, input: JSONObject? = null): Any? {
    val ticket = activeTicket
    lifecycle.check(ticket)
    val result = rpc.mutate(path, input)
    lifecycle.check(ticket)
    return result
  }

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

  /**
   * The default argument targets the current remote video; with a null track nothing is removed
   * and video is left unchanged.
   */
  private suspend fun clearVideo(track: VideoTrack? = video) {
    withContext(Dispatchers.Main) {
      if (track == null) return@withContext
      // An explicit iterator lets entries be removed while walking the map, which removing through
      // the map inside a for loop would break with ConcurrentModificationException.
      val iterator = sinks.entries.iterator()
      while (iterator.hasNext()) {
        val entry = iterator.next()
        if (entry.value === track) {
          track.removeSink(entry.key)
          iterator.remove()
        }
      }
      // The shown video is cleared only when it is the track being torn down, so closing another
      // consumer's video leaves the displayed remote video in place.
      if (video === track) {
        video = null
      }
    }
  }

  /**
   * Audio is detached from the mixer and video sinks are cleared before the consumer closes and
   * the track is disposed. A failure in any step is logged and the next step still runs.
   */
  private suspend fun disposeConsumer(consumer: Consumer) {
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

  var screenSharing: Boolean by mutableStateOf(false)

  var sharingDeviceAudio: Boolean by mutableStateOf(false)
    private set

  var localSharedVideo: VideoTrack? by mutableStateOf(null)
    private set

  var screenBusy: Boolean by mutableStateOf(false)
    private set

  val egl: EglBase by lazy { EglBase.create() }

  var video: VideoTrack? by mutableStateOf(null)
    private set

  internal var controlSource: RemoteControlSource? by mutableStateOf(null)
    private set

  var cameraOn: Boolean by mutableStateOf(false)
    private set

  var localCameraVideo: VideoTrack? by mutableStateOf(null)
    private set

  var cameraMirrored: Boolean by mutableStateOf(true)
    private set

  var cameraBusy: Boolean by mutableStateOf(false)
    private set

  var node: String? by mutableStateOf(null)
    private set

  private suspend fun installSubscriptions() {
    // Read once here so every later event carries the ticket of the call these subscriptions were
    // made for, not the ticket of whatever call is active when the event arrives.
    val ticket = activeTicket
    subscriptionIds.add(rpc.subscribe("voice.onNewProducer") { onNewProducer(ticket, jo(it)) })
    subscriptionIds.add(rpc.subscribe("voice.onProducerClosed") { onProducerClosed(ticket, jo(it)) })
  }

  /**
   * Returns the Job to the caller; consumeProducer runs on the engine thread only while ticket
   * still names the live call.
   */
  internal fun onNewProducer(ticket: Long, event: JSONObject): Job = scope.launch {
    serialized(ticket) { consumeProducer(event) }
  }

  internal fun onProducerClosed(ticket: Long, event: JSONObject): Job {
    // The share running when the event arrived, read before the hop to the engine thread.
    val shareAtEvent = screenCapture
    return scope.launch {
      serialized(ticket) { closeProducer(event, shareAtEvent) }
    }
  }
}
