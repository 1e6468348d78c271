/*
 * Tracks the local voice session: mute gated by focus, deafening through the participant mixer,
 * each user's shared-screen playback volume, and teardown of a watched screen share. Mixer calls
 * run on the caller's thread, viewer volume updates are launched on a background scope, and
 * screen-viewer UI state is written on the main dispatcher. The shared screen-media object is
 * closed only once neither a publisher nor a viewer remains.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.AudioTrack
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class VoiceEngine private constructor(private val localAudioLevel: (Int) -> LocalAudioLevel, private val microphoneGate: MicrophoneGate, private val audioMixer: ParticipantAudioMixer, private val advancedMedia: AgoraScreenMedia, private val lifecycle: VoiceLifecycle = VoiceLifecycle())
{
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stoppedAudio = mutableSetOf<Int>()
    @Volatile private var focusAllowed = false
    private var suppressSharedPlayback = false
    private val consumers = LinkedHashMap<String, Consumer>()
    private var track: AudioTrack? = null
    private var watching = 0

    // Stops watching the current remote screen share and asks the server to close its consumers.
    private suspend fun stopWatchInternal() {
        releaseAdvancedViewer()
        val remote = watching
        // Zero means nothing was watched, so it is never recorded in stoppedAudio.
        if (remote != 0) stoppedAudio += remote
        watching = 0
        withContext(Dispatchers.Main) { screenViewers = emptyList(); viewersAvailable = false }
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
    private fun advancedVolume(userId: Int): Int {
        // screenVolume 1.5 gives 150 and 5.0 gives 500, clamped to 400; deafened or muted gives 0.
        val volume = localAudioLevel(userId); return if (suppressSharedPlayback || volume.muted) 0 else (volume.screenVolume * 100).toInt().coerceIn(0, 400)
    }

    private var advancedPublisher: AgoraScreenMedia.Publisher? = null
    private var advancedSource: VideoSource? = null
    private var advancedTrack: VideoTrack? = null
    @Volatile private var advancedViewer: AgoraScreenMedia.Viewer? = null
    private var advancedReceiveRenewal: Job? = null

    // Detaches the watched screen share, then frees its viewer, track and source.
    private suspend fun releaseAdvancedViewer() {
        // Renewal is cancelled first, and each close or dispose is wrapped so one failure does not
        // skip the rest.
        advancedReceiveRenewal?.cancel(); advancedReceiveRenewal = null; advancedTrack?.let { clearVideo(it) }; withContext(Dispatchers.Main) { watchedAdvancedScreen = null; advancedWatchingStats = null }; runCatching { advancedViewer?.close() }; advancedViewer = null; runCatching { advancedTrack?.dispose() }; advancedTrack = null; runCatching { advancedSource?.dispose() }; advancedSource = null; closeAdvancedMediaIfIdle()
    }
    private fun closeAdvancedMediaIfIdle() {
        if (advancedPublisher == null && advancedViewer == null) runCatching { advancedMedia.close() }
    }

    internal fun cameraRequestTicket(): Long = lifecycle.ticket()
    /**
     * Returns whether the lifecycle still treats this ticket as current.
     */
    internal fun cameraRequestCurrent(ticket: Long): Boolean = lifecycle.current(ticket)
}
