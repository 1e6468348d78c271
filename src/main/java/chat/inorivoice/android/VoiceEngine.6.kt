/*
 * Receives remote voice and screen-share media for the connected channel and tracks it in
 * consumers under the key "remoteId:kind". consume asks the server for a paused consumer, builds
 * it on the receive transport, hooks audio into the mixer and then resumes it, undoing the map
 * entry on failure. watch and watchAdvanced run inside serialized, stop whatever was being watched
 * first and always end with watchFinish. watchAdvanced instead installs a connection built from
 * fetched credentials and starts monitoring and renewal coroutines in scope. stopWatch tears down
 * only when the caller still owns the watch.
 */
package chat.inorivoice.android

import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.RecvTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.VideoTrack

class VoiceEngine {
    var activeTicket: Long = 0L
    private var advancedMonitor: Job? = null
    var current: Int = 0
    private var device: Device? = null
    private var recv: RecvTransport? = null
    private var source: AudioSource? = null
    var track: AudioTrack? = null
    var watching: Int = 0
    private val audioMixer = ParticipantAudioMixer(this)
    /**
     * SupervisorJob keeps one failed monitor or renewal coroutine from cancelling its siblings,
     * and the Default dispatcher keeps them off the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val availableScreens: MutableMap<Int, String> = LinkedHashMap()
    /**
     * Keys look like "7:screen_audio"; a key already present makes consume and watchAdvanced
     * return without a second request.
     */
    val consumers = LinkedHashMap<String, Consumer>()
    /**
     * Consulted before screen_audio is consumed; a remote is removed from it when a watch of that
     * remote starts.
     */
    val stoppedAudio: MutableSet<Int> = mutableSetOf()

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
        // Video is shown on the main thread; only the "screen" kind gets a control source,
        // carrying the remote, the producer id and the ticket at this moment.
        if (track is VideoTrack) withContext(Dispatchers.Main) {
            setVideo(track)
            setControlSource(if (kind == "screen") RemoteControlSource(remote, s(json, "producerId"), activeTicket) else null)
        }
    }

    suspend fun watch(remote: Int) = serialized {
        withContext(Dispatchers.Main) { watchStart() }
        try {
            // The old watch is stopped before watching changes, and clearing stoppedAudio lets
            // this remote's screen audio pass the filter in consume.
            stopWatchInternal(); watching = remote; stoppedAudio.remove(remote); consume(remote, "screen"); receiveAvailable(remote, "screen_audio")
        } catch (error: Exception) {
            withContext(NonCancellable) { watchRecover() }
            throw error
        } finally {
            // watchFinish runs on success, failure and cancellation alike.
            withContext(NonCancellable + Dispatchers.Main) { watchFinish() }
        }
    }

    private fun monitorAdvancedScreens(ticket: Long, channel: Int) {
        advancedMonitor = scope.launch { pollAdvancedScreens(channel, ticket) }
    }

    /**
     * These four codes count as refusals; any other code gives false.
     */
    fun RpcFailure.deniesAdvancedScreenAccess(): Boolean =
        code == "FORBIDDEN" || code == "NOT_FOUND" || code == "PRECONDITION_FAILED" || code == "UNAUTHORIZED"

    fun renewAdvancedScreen(ticket: Long, screen: AdvancedScreen, role: String, initial: AgoraScreenCredentials, media: AgoraScreenMedia.Connection, close: suspend () -> Unit): Job =
        scope.launch { renewAdvancedScreenCredentials(initial, ticket, screen, role, media, close) }

    internal suspend fun watchAdvanced(screen: AdvancedScreen) = serialized {
        // Channel and ticket are captured before the suspending calls and rechecked after each
        // one, so a result arriving after leaving the channel or a ticket change is dropped.
        val channel = current
        if (channel == 0) throw IllegalStateException("not connected")
        watchStart()
        var loading = true
        try {
            stopWatchInternal(); watching = screen.userId; stoppedAudio.remove(screen.userId)
            screen.video?.let { video ->
                val key = "${screen.userId}:screen"
                val ticket = activeTicket
                val response = rpc("advanced_screen.watch_credentials", obj("screen_id" to video.producerId, "ticket" to ticket))
                val credentials = AgoraScreenCredentials.from(response)
                if (consumers.containsKey(key) || current != channel || !voiceTicketActive(activeTicket, ticket)) return@serialized
                val track = withContext(Dispatchers.IO) { AgoraScreenMedia(configuration).connect(credentials) }
                var installed = false
                try {
                    if (consumers.containsKey(key) || current != channel || !voiceTicketActive(activeTicket, ticket)) return@serialized
                    // installed records that the map holds this connection, so the close callback
                    // and the catch below remove it only once.
                    consumers[key] = media(track); installed = true
                    // Setting loading to false keeps the finally block from undoing the watch that
                    // was just shown.
                    withContext(Dispatchers.Main) { loading = false; setVideo(track.video); setControlSource(null); advancedVideoActive = true }
                    monitorAdvancedScreens(ticket, channel); renewAdvancedScreen(ticket, screen, video.producerId, credentials, track) {
                        if (installed) {
                            consumers.remove(key); installed = false
                            withContext(Dispatchers.Main) { clearAdvancedVideo(ticket) }
                        }
                    }
                } catch (error: Throwable) {
                    if (installed) {
                        consumers.remove(key)
                        withContext(NonCancellable + Dispatchers.Main) { clearAdvancedVideo(ticket) }
                    }
                    // The connection is closed on any failure, whether or not it was installed.
                    track.closeNow()
                    throw error
                }
            }
            receiveAvailable(screen.userId, "screen_audio")
        } finally {
            // Runs whenever the video was never shown, including the early returns above, so the
            // partial watch is undone.
            if (loading) withContext(NonCancellable + Dispatchers.Main) { stopWatchInternal() }
            withContext(NonCancellable + Dispatchers.Main) { watchFinish() }
        }
    }

    /**
     * Returns false without touching state when another remote is watched or stillCurrent reports
     * the caller as stale; otherwise it tears down and returns true.
     */
    suspend fun stopWatch(expectedOwner: Int, stillCurrent: () -> Boolean = { true }): Boolean = serialized {
        if (watching != expectedOwner) return@serialized false
        if (!stillCurrent()) return@serialized false
        withContext(Dispatchers.Main) { watchStart() }
        stopWatchInternal()
        true
    }
}
