// Stand-in for the chat server: the paths of the voice (voice state, transports, producers, calls) area.
// voice.join/leave/updateState keep who is in which channel with their flags (store.voice, shown in the
// voice map of communities.list, whose stream they wake); per user they keep a send and a receive
// transport, producers and consumers (store area "voice"), and voice.onNewProducer/onProducerClosed
// push producer changes to the others in the channel (a screen_audio producer flags sharingAudio in its user's
// voice state while it lasts). calls.start/startGroup/accept/end keep private
// calls (store area "calls"), pushed to their participants through calls.onChange; an accepted call's
// voice channel is its conversation.
package chat.inorivoice.stub

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MediaTransport(val id: String, val userId: Int, val sending: Boolean, var connected: Boolean = false, val screenAudio: Boolean = false)
class MediaProducer(val id: String, val userId: Int, val channelId: Int, val kind: String, val rtpParameters: JSONObject)
class MediaConsumer(val id: String, val userId: Int, val producer: MediaProducer, var paused: Boolean)
class VoiceMedia {
    val transports = mutableMapOf<String, MediaTransport>()
    val producers = mutableMapOf<String, MediaProducer>()
    val consumers = mutableMapOf<String, MediaConsumer>()
}
class PrivateCall(val id: String, val kind: String, val channelId: Int, val callerId: Int, val participants: List<Int>, val groupName: String) {
    var state = "ringing"
    var acceptedAt: Long? = null
    val accepted = mutableSetOf(callerId)
    /** The call as [userId] sees it: the callee is the user for everyone but the caller. */
    fun toJson(userId: Int) = json(
        "id" to id, "kind" to kind, "state" to state, "callerId" to callerId,
        "calleeId" to if (userId == callerId) participants.first { it != callerId } else userId,
        "channelId" to if (state == "active") channelId else 0, "acceptedAt" to acceptedAt,
        "groupName" to groupName, "groupParticipantIds" to participants,
    )
}

private val ROUTER_CAPABILITIES = JSONObject().put("codecs", JSONArray()
    .put(json("kind" to "audio", "mimeType" to "audio/opus", "clockRate" to 48000, "channels" to 2, "preferredPayloadType" to 100))
    .put(json("kind" to "video", "mimeType" to "video/VP8", "clockRate" to 90000, "preferredPayloadType" to 101)))
    .put("headerExtensions", JSONArray())

private fun Store.media() = area("voice") { VoiceMedia() }
private fun Store.calls() = area("calls") { linkedMapOf<String, PrivateCall>() }
private fun Store.voiceOf(userId: Int) = voice.firstOrNull { it.userId == userId }
private fun Call.joined(): VoiceState = store.voiceOf(userId) ?: throw RpcError("PRECONDITION_FAILED", "Not in a voice channel")
private fun transportJson(t: MediaTransport) = json(
    "id" to t.id,
    "iceParameters" to json("usernameFragment" to t.id.take(8), "password" to t.id.takeLast(12), "iceLite" to true),
    "iceCandidates" to listOf(json("foundation" to "udpcandidate", "priority" to 1076302079, "ip" to "127.0.0.1", "port" to 40000, "protocol" to "udp", "type" to "host")),
    "dtlsParameters" to json("role" to "auto", "fingerprints" to listOf(json("algorithm" to "sha-256", "value" to t.id))),
)

/** Closes the user's producer, its consumers and tells the channel. */
private fun Call.closeProducer(producer: MediaProducer) {
    val media = store.media()
    media.producers.remove(producer.id)
    media.consumers.values.removeIf { it.producer === producer }
    if (producer.kind == "screen_audio") store.voiceOf(producer.userId)?.let { it.sharingAudio = false; publish("communities", json("path" to "voice.updateState")) }
    publish("voice.producerClosed", json("channelId" to producer.channelId, "remoteId" to producer.userId, "kind" to producer.kind, "producerId" to producer.id))
}

/** Drops every transport, producer and consumer of the user, and their voice state. */
private fun Call.leaveVoice(userId: Int) {
    val store = store
    val media = store.media()
    media.producers.values.filter { it.userId == userId }.forEach { closeProducer(it) }
    media.consumers.values.removeIf { it.userId == userId }
    media.transports.values.removeIf { it.userId == userId }
    if (store.voice.removeIf { it.userId == userId }) publish("communities", json("path" to "voice.leave"))
}

private fun Call.myCall(): PrivateCall {
    val call = store.calls()[str("callId")]?.takeIf { userId in it.participants } ?: throw RpcError("NOT_FOUND", "Call not found")
    return call
}

private fun Call.publishCall(call: PrivateCall) = publish("calls", json("callId" to call.id))

fun Routes.installVoice() {
    mutation("voice.join") { call ->
        val store = call.store
        val channel = store.channel(call.int("channelId"))
        if (!channel.isConversation && channel.type != "VOICE") throw RpcError("BAD_REQUEST", "Not a voice channel")
        store.require(call.userId, channel, "JOIN_VOICE_CHANNELS")
        if (channel.isConversation && store.calls().values.none { it.state == "active" && it.channelId == channel.id && call.userId in it.accepted })
            throw RpcError("FORBIDDEN", "No active call in this conversation")
        val state = call.input.optJSONObject("state") ?: JSONObject()
        val previous = store.voiceOf(call.userId)
        // A resumed join keeps the user's place and flags; any other join starts afresh, leaving the previous channel.
        if (previous == null || previous.channelId != channel.id || !call.input.optBoolean("resumeOnly")) call.leaveVoice(call.userId)
        store.voice += VoiceState(call.userId, channel.id, state.optBoolean("micMuted"), state.optBoolean("soundMuted"))
        call.publish("communities", json("path" to "voice.join"))
        json("routerRtpCapabilities" to ROUTER_CAPABILITIES, "hasTeams" to false, "mediaNode" to json("id" to "tokyo"))
    }

    mutation("voice.leave") { call ->
        call.leaveVoice(call.userId)
        json("left" to true)
    }

    mutation("voice.updateState") { call ->
        val state = call.joined()
        val channel = call.store.channel(state.channelId)
        call.input.optBoolean("webcamEnabled").takeIf { call.input.has("webcamEnabled") }?.let { if (it) call.store.require(call.userId, channel, "WEBCAM"); state.camera = it }
        call.input.optBoolean("sharingScreen").takeIf { call.input.has("sharingScreen") }?.let { if (it) call.store.require(call.userId, channel, "SHARE_SCREEN"); state.sharingScreen = it }
        call.input.optBoolean("sharingAudio").takeIf { call.input.has("sharingAudio") }?.let { state.sharingAudio = it }
        if (call.input.has("micMuted")) state.muted = call.input.optBoolean("micMuted")
        if (call.input.has("soundMuted")) state.deafened = call.input.optBoolean("soundMuted")
        call.publish("communities", json("path" to "voice.updateState"))
        state.toJson()
    }

    for ((path, sending) in listOf("voice.createProducerTransport" to true, "voice.createConsumerTransport" to false)) mutation(path) { call ->
        call.joined()
        val media = call.store.media()
        // A screen-audio send transport stands beside the user's main send transport.
        val screenAudio = sending && call.input.optBoolean("screenAudio")
        media.transports.values.removeIf { it.userId == call.userId && it.sending == sending && it.screenAudio == screenAudio }
        val transport = MediaTransport(UUID.randomUUID().toString(), call.userId, sending, screenAudio = screenAudio)
        media.transports[transport.id] = transport
        transportJson(transport)
    }

    for ((path, sending) in listOf("voice.connectProducerTransport" to true, "voice.connectConsumerTransport" to false)) mutation(path) { call ->
        call.joined()
        val dtls = call.input.optJSONObject("dtlsParameters") ?: throw RpcError("BAD_REQUEST", "dtlsParameters is required")
        if (dtls.optJSONArray("fingerprints")?.length() ?: 0 == 0) throw RpcError("BAD_REQUEST", "dtlsParameters needs a fingerprint")
        val screenAudio = sending && call.input.optBoolean("screenAudio")
        val transport = call.store.media().transports.values.firstOrNull { it.userId == call.userId && it.sending == sending && it.screenAudio == screenAudio }
            ?: throw RpcError("NOT_FOUND", "Transport not found")
        if (transport.connected) throw RpcError("CONFLICT", "Transport already connected")
        transport.connected = true
        json("connected" to true)
    }

    mutation("voice.produce") { call ->
        val state = call.joined()
        val store = call.store
        val media = store.media()
        val transport = media.transports[call.str("transportId")]?.takeIf { it.userId == call.userId && it.sending }
            ?: throw RpcError("NOT_FOUND", "Transport not found")
        if (!transport.connected) throw RpcError("PRECONDITION_FAILED", "Transport not connected")
        val kind = call.str("kind")
        if (transport.screenAudio != (kind == "screen_audio")) throw RpcError("BAD_REQUEST", "Screen audio goes on its own transport")
        val permission = when (kind) { "audio" -> "SPEAK"; "video" -> "WEBCAM"; "screen", "screen_audio" -> "SHARE_SCREEN"; else -> throw RpcError("BAD_REQUEST", "Unknown kind $kind") }
        store.require(call.userId, store.channel(state.channelId), permission)
        media.producers.values.filter { it.userId == call.userId && it.kind == kind }.forEach { call.closeProducer(it) }
        val producer = MediaProducer(UUID.randomUUID().toString(), call.userId, state.channelId, kind, call.input.optJSONObject("rtpParameters") ?: JSONObject())
        media.producers[producer.id] = producer
        if (kind == "screen_audio") { state.sharingAudio = true; call.publish("communities", json("path" to "voice.updateState")) }
        call.publish("voice.newProducer", json("channelId" to state.channelId, "remoteId" to call.userId, "kind" to kind, "producerId" to producer.id))
        producer.id
    }

    mutation("voice.closeProducer") { call ->
        call.joined()
        val kind = call.str("kind")
        val id = call.optStr("producerId")
        val closing = call.store.media().producers.values.filter { it.userId == call.userId && it.kind == kind && (id == null || it.id == id) }
        closing.forEach { call.closeProducer(it) }
        json("closed" to closing.size)
    }

    mutation("voice.closeScreenAudioTransport") { call ->
        call.joined()
        val media = call.store.media()
        val transport = media.transports[call.str("transportId")]?.takeIf { it.userId == call.userId && it.screenAudio }
            ?: throw RpcError("NOT_FOUND", "Transport not found")
        media.transports.remove(transport.id)
        media.producers.values.filter { it.userId == call.userId && it.kind == "screen_audio" }.forEach { call.closeProducer(it) }
        json("closed" to true)
    }

    query("voice.getProducers") { call ->
        val state = call.joined()
        val others = call.store.media().producers.values.filter { it.channelId == state.channelId && it.userId != call.userId }
        fun remotes(kind: String) = others.filter { it.kind == kind }.map { it.userId }.distinct()
        fun versions(kinds: Set<String>) = others.filter { it.kind in kinds }.map { json("remoteId" to it.userId, "kind" to it.kind, "producerId" to it.id) }
        json(
            "remoteAudioIds" to remotes("audio"), "remoteScreenIds" to remotes("screen"), "remoteScreenAudioIds" to remotes("screen_audio"),
            "producerVersions" to versions(setOf("audio", "screen_audio")), "videoProducerVersions" to versions(setOf("video", "screen")),
        )
    }

    mutation("voice.consume") { call ->
        val state = call.joined()
        val media = call.store.media()
        media.transports.values.firstOrNull { it.userId == call.userId && !it.sending } ?: throw RpcError("PRECONDITION_FAILED", "No receive transport")
        if (call.input.optJSONObject("rtpCapabilities")?.optJSONArray("codecs") == null) throw RpcError("BAD_REQUEST", "rtpCapabilities is required")
        val remote = call.int("remoteId")
        val kind = call.str("kind")
        val producer = media.producers.values.firstOrNull { it.userId == remote && it.kind == kind && it.channelId == state.channelId }
            ?: throw RpcError("NOT_FOUND", "Producer not found")
        val consumer = MediaConsumer(UUID.randomUUID().toString(), call.userId, producer, call.input.optBoolean("paused"))
        media.consumers[consumer.id] = consumer
        json("consumerId" to consumer.id, "producerId" to producer.id, "kind" to if (kind.contains("audio")) "audio" else "video", "consumerRtpParameters" to producer.rtpParameters)
    }

    mutation("voice.resumeConsumer") { call ->
        val consumer = call.store.media().consumers[call.str("consumerId")]?.takeIf { it.userId == call.userId } ?: throw RpcError("NOT_FOUND", "Consumer not found")
        consumer.paused = false
        json("resumed" to true)
    }

    mutation("voice.closeConsumer") { call ->
        val removed = call.store.media().consumers.remove(call.str("consumerId"))?.also { if (it.userId != call.userId) throw RpcError("NOT_FOUND", "Consumer not found") }
        json("closed" to (removed != null))
    }

    mutation("voice.reportScreenReception") { call ->
        val consumer = call.store.media().consumers[call.str("consumerId")]?.takeIf { it.userId == call.userId && it.producer.userId == call.int("remoteId") }
            ?: throw RpcError("NOT_FOUND", "Consumer not found")
        json("receiving" to !consumer.paused)
    }

    query("voice.screenViewers") { call ->
        val state = call.joined()
        val remote = call.int("remoteId")
        json("viewers" to call.store.media().consumers.values
            .filter { it.producer.userId == remote && it.producer.kind == "screen" && it.producer.channelId == state.channelId }
            .map { json("userId" to it.userId) })
    }

    // Producer changes reach the others in the producer's channel.
    for ((path, topic) in listOf("voice.onNewProducer" to "voice.newProducer", "voice.onProducerClosed" to "voice.producerClosed")) subscription(path) { call ->
        { event -> event.data.takeIf { event.topic == topic && it.optInt("remoteId") != call.userId && call.store.voiceOf(call.userId)?.channelId == it.optInt("channelId") } }
    }

    for ((path, group) in listOf("calls.start" to false, "calls.startGroup" to true)) mutation(path) { call ->
        val store = call.store
        val conversation = store.channel(call.int("channelId")).takeIf { it.isConversation && call.userId in it.memberIds }
            ?: throw RpcError("NOT_FOUND", "Conversation not found")
        if ((conversation.kind == "group") != group) throw RpcError("BAD_REQUEST", if (group) "Not a group conversation" else "Not a direct conversation")
        val calls = store.calls()
        calls.values.firstOrNull { it.channelId == conversation.id && it.state in setOf("ringing", "active") }?.let { busy ->
            if (!call.input.optBoolean("takeover")) throw RpcError("CONFLICT", "A call is already running in this conversation")
            busy.state = "ended"
            call.publishCall(busy)
        }
        val private = PrivateCall(UUID.randomUUID().toString(), if (group) "group" else "direct", conversation.id, call.userId, conversation.memberIds.toList(),
            if (group) conversation.name.ifEmpty { conversation.memberIds.mapNotNull { store.users[it]?.name }.joinToString(", ") } else "")
        calls[private.id] = private
        call.publishCall(private)
        private.toJson(call.userId)
    }

    mutation("calls.accept") { call ->
        val private = call.myCall()
        if (private.state == "ended") throw RpcError("PRECONDITION_FAILED", "The call has ended")
        if (call.userId == private.callerId) throw RpcError("BAD_REQUEST", "You started this call")
        private.accepted += call.userId
        if (private.state == "ringing") { private.state = "active"; private.acceptedAt = System.currentTimeMillis() }
        call.publishCall(private)
        private.toJson(call.userId)
    }

    mutation("calls.end") { call ->
        val private = call.myCall()
        // A group call goes on while two of its members remain; a direct call ends for both.
        private.accepted -= call.userId
        if (private.kind == "direct" || private.accepted.size < 2 || private.state == "ringing" && call.userId == private.callerId) private.state = "ended"
        if (call.store.voiceOf(call.userId)?.channelId == private.channelId) call.leaveVoice(call.userId)
        call.publishCall(private)
        private.toJson(call.userId).put("state", if (private.state == "ended" || call.userId !in private.accepted) "ended" else private.state)
    }

    subscription("calls.onChange") { call ->
        { event -> if (event.topic != "calls") null else call.store.calls()[event.data.optString("callId")]?.takeIf { call.userId in it.participants }?.toJson(call.userId) }
    }
}
