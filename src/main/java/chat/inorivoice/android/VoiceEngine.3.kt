/*
 * Keeps the receiving side of a voice session in step with the server. reconcile asks the server
 * for its current producers, disposes consumers it reports as stale and records which screens
 * exist. It then calls receiveAvailable for each audio, shared-audio and watched-screen stream,
 * and receiveAvailable calls consume. All consumers share one map keyed "remoteId:kind". Each
 * remote step reads activeTicket first and passes it to lifecycle.check after every await. Failed
 * negotiations are only logged, because the next reconcile tries again.
 */
package chat.inorivoice.android

import android.util.Log
import io.github.crow_misia.mediasoup.Consumer
import io.github.crow_misia.mediasoup.Device
import io.github.crow_misia.mediasoup.Producer
import io.github.crow_misia.mediasoup.Transport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.webrtc.AudioTrack
import org.webrtc.EglBase

class VoiceEngine(
    private val store: SessionStore,
    private val ws: WS,
    private val webrtc: WebRtcFactory,
    private val settings: SettingsStore,
    private val handleSessionLost: () -> Unit
) {
    private var activeTicket = 0L
    private var localMedia: LocalVoiceMedia? = null
    private val rpc = Rpc(ws)
    private val lifecycle = VoiceLifecycle()
    private var media = VoiceMediaCoordinator()
    /**
     * Maps each remote screen id to its screen producer id, or "" while the screen is listed but
     * has no producer yet.
     */
    private val availableScreens = LinkedHashMap<Int, String>()
    private val stoppedAudio = mutableSetOf<Int>()

    private var device: Device? = null
    private var sendTransport: Transport? = null
    private var recvTransport: Transport? = null
    private var micProducer: Producer? = null
    private var cameraProducer: Producer? = null
    private var screenProducer: Producer? = null
    /**
     * Keyed "remoteId:kind", for example "7:screen_audio".
     */
    private val consumers = LinkedHashMap<String, Consumer>()
    private val mediaContext = EglBase.create().eglBaseContext

    /**
     * 0 means no screen is being watched; reconcile skips the screen step in that case.
     */
    private var watching = 0
    private var micMuted = false
    private var deafened = false
    private var cameraOn = false

    private var meterJob: Job? = null
    @OptIn(ExperimentalCoroutinesApi::class)
    private val mediaDispatcher = Dispatchers.Default.limitedParallelism(1)
    private val mediaScope =
        CoroutineScope(SupervisorJob() + mediaDispatcher + CoroutineName("voice-media"))

    private suspend fun consume(remote: Int, kind: String) {
        try {
            // Read before the first suspension so later checks compare against the session this
            // call started in.
            val ticket = activeTicket
            val dev = device ?: return
            val id = rpc.query("voice.consume", voiceConsumeBody(remote, kind, dev.rtpCapabilities))
            lifecycle.check(ticket)
            val o = jo(id)
            val c = createConsumer(o, recvTransport ?: return)
            lifecycle.check(ticket)
            val server = media.registerConsumer(
                consumers,
                remote,
                kind,
                o.getString("producerId"),
                c
            )
            // The server may return an id other than the requested one; the entry under the
            // requested key is then disposed so only the server's id keeps a consumer.
            if (server != remote) {
                consumers.remove("$remote:$kind")?.let { disposeConsumer(it) }
            }
            if (kind == "screen") {
                watching = server
                stoppedAudio.remove(server)
            }
            when (kind) {
                "audio" -> (c as? AudioTrack)?.setVolume(if (deafened) 0.0 else 1.0)
                "screen_audio" -> applyScreenAudioVolume()
                else -> Unit
            }
        } catch (exception: Exception) {
            Log.w("InoriVoice", "Receive negotiation failed ($kind); will reconcile")
        }
    }

    private suspend fun reconcile() {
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

}
