/*
 * Runs the local advanced screen share for the current channel: startAdvancedPublisher starts
 * video capture, requests a server session and credentials, starts an Agora publisher, confirms
 * the session and schedules renewal. The fields advancedPublished, advancedPublisher and
 * screenCapture are shared state. Preference updates and stops run inside serialized and compare
 * against screenCapture, so a stale capture never tears down a newer one.
 */
package chat.inorivoice.android

import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.webrtc.PeerConnectionFactory

class VoiceEngine(
    private val rpc: Rpc,
    private val ownUserId: () -> Int,
    private val canShareScreen: () -> Boolean,
    private val scope: CoroutineScope,
    private val advancedMedia: AgoraScreenMedia,
) {
    private var advancedPublished: AdvancedScreen? = null
    private var advancedPublisher: AgoraScreenMedia.Publisher? = null
    private var advancedSendRenewal: Job? = null
    /**
     * Channel id sent with the start request; the returned session's channelId must equal it.
     */
    private var current = 0
    @Volatile
    private var screenCapture: ScreenShareCapture? = null
    private var advancedPublishRevision = 0

    private suspend fun startAdvancedPublisher(ticket: Long, capture: ScreenShareCapture, permission: Intent, peerFactory: PeerConnectionFactory, quality: ScreenShareQuality, captureAudio: Boolean, preference: ScreenSharePreference) {
        // The connection revision is recorded as soon as capture starts.
        capture.startVideo(permission, peerFactory, egl); advancedPublishRevision = rpc.connectionRevision
        val response = withTimeout(5_000) { jo(mediaMutate("voice.startAdvancedScreen", obj("channelId" to current))) }
        // check throws if the session belongs to another channel or publisher, aborting before any
        // credentials are used.
        val screen = AdvancedScreen.read(response.getJSONObject("session")); check(screen.channelId == current && screen.publisherId == ownUserId()); advancedPublished = screen
        val credentials = AgoraScreenCredentials(response.getJSONObject("credentials")); val local = advancedMedia.publisher(credentials, quality, preference) { scope.launch { serialized { if (screenCapture === capture) stopScreenShareInternal() } } }
        // The publisher gets 12 seconds to start, and sharing permission is checked again on the
        // main thread before the session is confirmed.
        advancedPublisher = local; local.start(captureAudio); withTimeout(12_000) { capture.awaitPublisherStart(local, advancedMedia, captureAudio) }; check(withContext(Dispatchers.Main) { canShareScreen() })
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
            withContext(Dispatchers.Main) { screenCapture?.updateHint(preference, sessionId) }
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
}
