/*
 * Manages the voice session's resources, such as the WebRTC factory, the audio player thread, the
 * screen-share capture and publishers, and the video sinks, and tears them down. stop invalidates
 * the lifecycle ticket and cancels pending capture and viewer waits at once, then launches a
 * coroutine that, under that ticket, resets UI state on the main thread before disposing native
 * objects. releaseScreenShare clears the sharing fields, updates the UI on the main thread, closes
 * the publisher and capture, and only then decides whether to notify the server.
 */
package chat.inorivoice.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class VoiceEngine(
  private val rpc: Rpc,
  private val state: RoomState,
) {
  private var playerThread: AudioPlayerThread? = null
  private var peers: PeerConnectionFactory? = null
  /**
   * A SupervisorJob keeps one failing teardown child from cancelling the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val lifecycle = VoiceLifecycle()
  private val microphoneGate = MicrophoneGate()
  /**
   * Maps each attached sink to its track, so the sinks that show a given track can be found by
   * value.
   */
  private val sinks = LinkedHashMap<VideoSink, VideoTrack>()
  @Volatile private var screenCapture: ScreenShareCapture? = null
  private var screenAudio: PlaybackAudioPublisher? = null
  private var screenAudioTransportId: String? = null
  private var screenAudioId: String? = null
  private var advancedPublisher: AgoraScreenMedia.Publisher? = null
  private var advancedSendRenewal: Job? = null
  @Volatile private var advancedViewer: AgoraScreenMedia.Viewer? = null
  @Volatile private var recordingPlayback: ((ByteArray, Int, Int) -> Unit)? = null
  private val remoteVideoChecks = mutableMapOf<String, Job>()
  private var advancedPublished: AdvancedScreen? = null
  /**
   * -1 marks no publication; otherwise it holds the rpc connection revision that was current when
   * publishing.
   */
  private var advancedPublishRevision = -1

  // Tears down local screen sharing; the server is told to stop the advanced
  // session only if it was published on the current connection.
  private suspend fun releaseScreenShare() {
    // The capture is read into a local first, so other readers see null at once while it can still
    // be released later.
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
      setAdvancedPublishingStatus(null)
      setScreenSharing(false)
      setSharingDeviceAudio(false)
      setScreenBusy(false)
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
    // If the share was published on revision 3 and a reconnect moved rpc to 4, the server call is
    // skipped.
    if (active == null || !rpc.connected || rpc.connectionRevision != revision) return
    // The call is bounded to two seconds, and any failure or timeout is ignored.
    runCatching { withTimeout(2_000) { rpc.mutate("voice.stopAdvancedScreen", active.input()) } }
  }

  fun suspendForReconnect(): Job {
    return stop(false)
  }

  private fun stop(stopService: Boolean): Job {
    val ticket = lifecycle.invalidate()
    setConnectedChannel(0)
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
          // The track is taken on the main thread and disposed only after the UI state is cleared.
          screenTrack = localSharedVideo
          localSharedVideo = null
          setAdvancedPublishingStatus(null)
          setScreenSharing(false)
          setSharingDeviceAudio(false)
          listenerForceMuted = false
          deafened = false
          muted = false
          state.micLevel.floatValue = 0f
          agoraTalking.clear()
          localTalking = false
          voiceConnecting.value = ""
          state.participants.clear()
          state.receiveQuality.clear()
          state.sendQuality.clear()
          state.remoteVideos.clear()
          state.remoteVideoTracks.clear()
          state.remoteScreenAudios.clear()
          state.voiceError.value = ""
          state.webRtcTransportError.value = ""
        }
        screenTrack?.let { track ->
          runCatching { withContext(Dispatchers.Main) { track.dispose() } }
          screenTrack = null
        }
        // Wrapped so that a failing release still lets the player and factory teardown run.
        runCatching { agoraVoice.release() }
        playerThread?.stop()
        playerThread = null
        peers?.stopAecDump()
        peers?.dispose()
        peers = null
        aec = null
        webRtcVoiceHealth.forEach { it.value.close() }
        webRtcVoiceHealth.clear()
        remoteVideoChecks.clear()
      }
    }
  }
}
