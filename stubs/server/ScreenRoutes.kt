// Stand-in for the chat server: the paths of the screen sharing, watching, remote control and channel tools area.
// Advanced sharing (store area "advancedScreens"): a member in a voice channel with SHARE_SCREEN starts a session
// (credentials that expire in ten minutes and are renewed by its publisher and viewers), confirms it, and it is listed
// to the channel's members while its publisher stays in the channel; voice.onAdvancedScreenChange tells the channel.
// Remote control (store area "control"): a viewer requests control of a member's screen producer, the host grants
// (control.grant, seen by the host through control.onRequest), either side revokes; the granted pair exchange
// heartbeats, input and host events, pushed to the other side, and the host renews the lease. The viewer's frames go
// through the control relay: a TLS WebSocket at /control/ws on a port of its own (certificate relay-tls.p12 on the
// test class path), opened with a ticket from control.relay; it answers "ready", passes the viewer's heartbeats and
// input to the host and the host's heartbeats and events to the viewer. The Agora stand-in's connections meet through
// agoraChannel (POST /agora/..., store area "agora").
// Channel tools (store areas "activities" and "tactics", per voice channel): activities.read/write keep a shared
// list whose writes are applied once per operationId; tactics.read/write/signal keep a board (map, markers, last
// signal). Anyone who can see the voice channel reads; only members in its voice write. Every write pushes
// activities.onChange / tactics.onChange with the channel id.
package chat.inorivoice.stub

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class ActivityItem(val id: Int, val userId: Int, val text: String, var done: Boolean = false)
class ActivityList(val channelId: Int) {
    var revision = 0
    val items = mutableListOf<ActivityItem>()
    val operations = mutableSetOf<String>()
}
class TacticsBoard(val channelId: Int) {
    var revision = 0
    var map = "field"
    var markers = JSONArray()
    var signal: JSONObject? = null
    fun toJson() = json("channelId" to channelId, "revision" to revision, "map" to map, "markers" to markers, "signal" to signal)
}

class AdvancedSession(val id: String, val channelId: Int, val publisherId: Int, val publisherUid: Int) {
    var hasAudio = false
    var confirmed = false
    var renewals = 0
    val viewers = mutableSetOf<Int>()
    fun toJson() = json("sessionId" to id, "channelId" to channelId, "publisherId" to publisherId, "publisherUid" to publisherUid, "hasAudio" to hasAudio)

    companion object {
        /** How long issued credentials last: ten minutes, as the server issues them (a test may shorten it to see renewals). */
        @Volatile var credentialLifetimeMs = 600_000L
    }
}
class ControlGrant(val request: JSONObject, val viewerId: Int, val hostId: Int) {
    var grantId: String? = null
    val tickets = mutableSetOf<String>()
    /** The viewer's relay socket once it authenticated, and the frames it relayed to the host. */
    var relay: WebSocket? = null
    val relayed = mutableListOf<JSONObject>()
    fun identity() = json("requestId" to request.optString("requestId"), "grantId" to grantId, "workerEpoch" to 1)
}

private fun Store.advanced() = area("advancedScreens") { linkedMapOf<String, AdvancedSession>() }
private fun Store.control() = area("control") { linkedMapOf<String, ControlGrant>() }
private fun Store.voiceChannelOf(userId: Int) = voice.firstOrNull { it.userId == userId }?.channelId

/** The channel named by the call, which the caller must have joined. */
private fun Call.inVoice(): Channel {
    val channel = store.channel(int("channelId"))
    if (!store.canView(userId, channel)) throw RpcError("NOT_FOUND", "Channel not found")
    if (store.voiceChannelOf(userId) != channel.id) throw RpcError("PRECONDITION_FAILED", "Not in this voice channel")
    return channel
}

/** A live session of the call's channel: its publisher is still in the channel. */
private fun Call.session(): AdvancedSession {
    val channel = inVoice()
    return store.advanced()[str("sessionId")]?.takeIf { it.channelId == channel.id && store.voiceChannelOf(it.publisherId) == channel.id }
        ?: throw RpcError("NOT_FOUND", "Screen not found")
}

private fun credentials(session: AdvancedSession, uid: Int) = json(
    "appId" to "inori-stub", "channel" to "screen-${session.id}", "uid" to uid,
    "expiresAt" to System.currentTimeMillis() + AdvancedSession.credentialLifetimeMs, "token" to UUID.randomUUID().toString(),
)

/**
 * The Agora stand-in's network between devices (stubs/android/io/agora/rtc2/AgoraRtc.kt): a connection posts its state
 * ({uid, broadcaster, frames, width, height, bitrate}, or left: true) for its app id and channel, and is answered the
 * channel's other connections. One not heard from for five seconds has left, as a device that went away.
 */
internal fun agoraChannel(store: Store, channel: String, state: JSONObject): JSONObject {
    val members = store.area("agora") { mutableMapOf<String, LinkedHashMap<Int, Pair<JSONObject, Long>>>() }.getOrPut(channel) { linkedMapOf() }
    val now = System.currentTimeMillis()
    val uid = state.optInt("uid")
    members.values.removeIf { now - it.second > 5_000 }
    if (state.optBoolean("left")) members.remove(uid) else members[uid] = state to now
    return json("members" to members.filterKeys { it != uid }.values.map { it.first })
}

private fun Call.advancedChanged(session: AdvancedSession) = publish("advancedScreens", json("channelId" to session.channelId, "sessionId" to session.id))

/** The grant the call names by requestId or grantId, with the caller as one of its two sides. */
private fun Call.grant(): ControlGrant {
    val grants = store.control()
    val grant = optStr("requestId")?.let { grants[it] } ?: grants.values.firstOrNull { it.grantId != null && it.grantId == optStr("grantId") }
    return grant?.takeIf { userId == it.viewerId || userId == it.hostId } ?: throw RpcError("NOT_FOUND", "Control request not found")
}

/** Pushes [data] on [path] to the other side of [grant] (or to [to]). */
private fun Call.control(grant: ControlGrant, path: String, data: JSONObject, to: Int = if (userId == grant.hostId) grant.viewerId else grant.hostId) =
    publish("control", json("path" to path, "to" to to, "data" to data))

/** The relay's TLS listener for [server], started on first use. */
private val relays = ConcurrentHashMap<StubServer, MockWebServer>()
private fun relayUrl(server: StubServer): String {
    val web = relays.getOrPut(server) {
        MockWebServer().apply {
            useHttps(standInTls, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    if (request.path == "/control/ws") MockResponse().withWebSocketUpgrade(RelaySocket(server)) else MockResponse().setResponseCode(404)
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }
    return "wss://127.0.0.1:${web.port}/control/ws"
}

/** One viewer's relay connection: an auth frame with a ticket of a granted request, then heartbeats and input. */
private class RelaySocket(private val server: StubServer) : WebSocketListener() {
    private var grant: ControlGrant? = null

    override fun onMessage(webSocket: WebSocket, text: String) = synchronized(server.lock) {
        val frame = runCatching { JSONObject(text) }.getOrNull()
        val live = server.store.control().values
        if (frame?.optString("type") == "auth") {
            val found = live.firstOrNull { it.grantId != null && frame.optString("ticket") in it.tickets }
            if (found == null || (grant != null && grant !== found)) return@synchronized close(webSocket)
            if (grant == null) { grant = found; found.relay = webSocket; webSocket.send(json("type" to "ready").toString()) }
            return@synchronized
        }
        val current = grant?.takeIf { it in live } ?: return@synchronized close(webSocket)
        val path = frame?.optString("path")
        val input = frame?.optJSONObject("input")
        val pushed = mapOf("control.heartbeat" to "control.onHeartbeat", "control.input" to "control.onInput")[path]
        if (pushed == null || input == null) return@synchronized close(webSocket)
        current.relayed += JSONObject(frame.toString())
        server.publish(Event("control", json("path" to pushed, "to" to current.hostId, "data" to JSONObject(input.toString()).put("grantId", current.grantId).put("workerEpoch", 1))))
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(server.lock) { grant?.takeIf { it.relay === webSocket }?.relay = null }

    private fun close(webSocket: WebSocket) { webSocket.close(1008, "not allowed") }
}

private fun Store.activities() = area("activities") { mutableMapOf<Int, ActivityList>() }
private fun Store.tactics() = area("tactics") { mutableMapOf<Int, TacticsBoard>() }

/** The voice channel a tool call names; writers must be in its voice. */
private fun Call.toolChannel(write: Boolean): Channel {
    val channel = store.channel(int("channelId"))
    store.require(userId, channel, "VIEW_CHANNEL")
    if (channel.type != "VOICE") throw RpcError("BAD_REQUEST", "Not a voice channel")
    if (write && store.voice.none { it.userId == userId && it.channelId == channel.id }) throw RpcError("FORBIDDEN", "Join the voice channel first")
    return channel
}

private fun Call.activityList(write: Boolean): ActivityList {
    if (optStr("game") != "activities") throw RpcError("BAD_REQUEST", "Unknown game")
    val channel = toolChannel(write)
    return store.activities().getOrPut(channel.id) { ActivityList(channel.id) }
}

private fun Store.activitiesJson(list: ActivityList) = json(
    "channelId" to list.channelId, "game" to "activities", "revision" to list.revision,
    "items" to list.items.map { json("id" to it.id, "userId" to it.userId, "name" to (users[it.userId]?.name ?: ""), "text" to it.text, "done" to it.done) },
)

private fun Call.toolChanged(tool: String, channelId: Int) = publish("channelTools", json("tool" to tool, "channelId" to channelId, "game" to tool))

fun Routes.installScreen() {
    query("voice.advancedScreenCapability") { call ->
        val channel = call.inVoice()
        json("canPublish" to ("SHARE_SCREEN" in call.store.channelPermissions(call.userId, channel)))
    }

    query("voice.getAdvancedScreens") { call ->
        val channel = call.inVoice()
        json("sessions" to call.store.advanced().values.filter { it.confirmed && it.channelId == channel.id && call.store.voiceChannelOf(it.publisherId) == channel.id }.map { it.toJson() })
    }

    mutation("voice.startAdvancedScreen") { call ->
        val channel = call.inVoice()
        call.store.require(call.userId, channel, "SHARE_SCREEN")
        val sessions = call.store.advanced()
        sessions.values.filter { it.publisherId == call.userId }.forEach { sessions.remove(it.id); call.advancedChanged(it) }
        val session = AdvancedSession(UUID.randomUUID().toString(), channel.id, call.userId, 100_000 + call.userId)
        sessions[session.id] = session
        json("session" to session.toJson(), "credentials" to credentials(session, session.publisherUid))
    }

    mutation("voice.confirmAdvancedScreen") { call ->
        val session = call.session().takeIf { it.publisherId == call.userId } ?: throw RpcError("FORBIDDEN", "Not your screen")
        session.hasAudio = call.input.optBoolean("hasAudio")
        session.confirmed = true
        call.advancedChanged(session)
        json("session" to session.toJson())
    }

    mutation("voice.stopAdvancedScreen") { call ->
        val session = call.session().takeIf { it.publisherId == call.userId } ?: throw RpcError("FORBIDDEN", "Not your screen")
        call.store.advanced().remove(session.id)
        call.advancedChanged(session)
        json("stopped" to true)
    }

    mutation("voice.watchAdvancedScreen") { call ->
        val session = call.session().takeIf { it.confirmed && it.publisherId != call.userId } ?: throw RpcError("NOT_FOUND", "Screen not found")
        session.viewers += call.userId
        call.advancedChanged(session)
        json("session" to session.toJson(), "credentials" to credentials(session, 200_000 + call.userId))
    }

    mutation("voice.renewAdvancedScreen") { call ->
        val session = call.session()
        val uid = when (call.str("role")) {
            "publisher" -> session.publisherUid.takeIf { session.publisherId == call.userId }
            "viewer" -> (200_000 + call.userId).takeIf { call.userId in session.viewers }
            else -> throw RpcError("BAD_REQUEST", "Unknown role")
        } ?: throw RpcError("FORBIDDEN", "Not part of this screen")
        session.renewals++
        json("credentials" to credentials(session, uid))
    }

    subscription("voice.onAdvancedScreenChange") { call ->
        val channel = call.inVoice()
        ({ event -> event.data.takeIf { event.topic == "advancedScreens" && it.optInt("channelId") == channel.id && call.store.voiceChannelOf(call.userId) == channel.id } })
    }

    mutation("control.request") { call ->
        val producer = call.store.area("voice") { VoiceMedia() }.producers[call.str("shareId")]?.takeIf { it.kind == "screen" }
            ?: throw RpcError("NOT_FOUND", "Screen not found")
        if (producer.userId == call.userId || call.store.voiceChannelOf(call.userId) != producer.channelId) throw RpcError("FORBIDDEN", "Not watching this screen")
        val requestId = call.str("requestId")
        if (call.input.optInt("protocolVersion") != 2) throw RpcError("BAD_REQUEST", "Unsupported protocol")
        val grant = ControlGrant(JSONObject(call.input.toString()), call.userId, producer.userId)
        call.store.control()[requestId] = grant
        call.control(grant, "control.onRequest", grant.request.put("viewerId", call.userId))
        json("requested" to true)
    }

    mutation("control.grant") { call ->
        val grant = call.grant().takeIf { it.hostId == call.userId && it.grantId == null } ?: throw RpcError("NOT_FOUND", "Control request not found")
        val offered = grant.request.optJSONArray("offeredCaps").strings()
        grant.grantId = UUID.randomUUID().toString()
        val data = JSONObject(grant.request.toString()).put("grantId", grant.grantId).put("workerEpoch", 1).put("hostId", grant.hostId)
            .put("granteeId", grant.viewerId).put("encoding", "plain").put("leaseVersion", 1).put("leaseDurationMs", call.optInt("leaseDurationMs") ?: 60_000)
            .put("caps", JSONArray(offered.filter { it in setOf("mouse", "keyboard", "text") }))
        call.input.optJSONObject("geometry")?.let { data.put("geometry", it) }
        call.control(grant, "control.onGranted", data)
        data
    }

    mutation("control.revoke") { call ->
        val grant = call.grant()
        call.store.control().values.remove(grant)
        grant.relay?.close(1000, "revoked")
        call.control(grant, "control.onRevoked", grant.identity().put("reason", call.optStr("reason") ?: "revoked"))
        json("revoked" to true)
    }

    mutation("control.relay") { call ->
        val grant = call.grant().takeIf { it.grantId != null } ?: throw RpcError("NOT_FOUND", "Grant not found")
        val ticket = "${grant.grantId}.${UUID.randomUUID()}"
        grant.tickets += ticket
        json("url" to relayUrl(call.server), "ticket" to ticket)
    }

    // Relayed frames: heartbeats either way, input from the viewer.
    for ((path, pushed) in listOf("control.heartbeat" to "control.onHeartbeat", "control.input" to "control.onInput")) mutation(path) { call ->
        val grant = call.grant().takeIf { it.grantId != null } ?: throw RpcError("NOT_FOUND", "Grant not found")
        if (path == "control.input" && call.userId != grant.viewerId) throw RpcError("FORBIDDEN", "Not allowed from this side")
        val data = JSONObject(call.input.toString()).put("grantId", grant.grantId).put("workerEpoch", 1)
        call.control(grant, pushed, data)
        if (call.userId == grant.hostId) grant.relay?.send(json("path" to pushed, "data" to data).toString())
        json("sent" to true)
    }

    for (path in listOf("control.onRequest", "control.onGranted", "control.onRevoked", "control.onLease", "control.onHeartbeat", "control.onInput", "control.onHostEvent")) subscription(path) { call ->
        { event -> event.data.takeIf { event.topic == "control" && it.optString("path") == path && it.optInt("to") == call.userId }?.optJSONObject("data") }
    }

    query("activities.read") { call -> call.store.activitiesJson(call.activityList(false)) }

    mutation("activities.write") { call ->
        val list = call.activityList(true)
        val operation = call.str("operationId")
        // A repeated operation (a retry after a lost reply) is confirmed without being applied again.
        if (operation in list.operations) return@mutation call.store.activitiesJson(list)
        fun item() = list.items.firstOrNull { it.id == call.int("itemId") } ?: throw RpcError("NOT_FOUND", "Activity not found")
        when (call.str("action")) {
            "add" -> {
                val text = call.str("text").trim()
                if (text.length > 200) throw RpcError("BAD_REQUEST", "Activity text is too long")
                list.items += ActivityItem((list.items.maxOfOrNull { it.id } ?: 0) + 1, call.userId, text)
            }
            "toggle" -> item().let { it.done = !it.done }
            "remove" -> list.items.remove(item())
            else -> throw RpcError("BAD_REQUEST", "Unknown action")
        }
        list.operations += operation
        list.revision++
        call.toolChanged("activities", list.channelId)
        call.store.activitiesJson(list)
    }

    query("tactics.read") { call ->
        val channel = call.toolChannel(false)
        call.store.tactics().getOrPut(channel.id) { TacticsBoard(channel.id) }.toJson()
    }

    mutation("tactics.write") { call ->
        val channel = call.toolChannel(true)
        val markers = call.input.optJSONArray("markers") ?: throw RpcError("BAD_REQUEST", "markers is required")
        if (markers.length() > 200 || markers.objects().size != markers.length() || markers.objects().any { m -> listOf("x", "y").any { m.optDouble(it, -1.0) !in 0.0..1.0 } })
            throw RpcError("BAD_REQUEST", "Invalid markers")
        val board = call.store.tactics().getOrPut(channel.id) { TacticsBoard(channel.id) }
        board.map = call.str("map")
        board.markers = markers
        board.revision++
        call.toolChanged("tactics", channel.id)
        board.toJson()
    }

    mutation("tactics.signal") { call ->
        val channel = call.toolChannel(true)
        val x = call.input.optDouble("x", -1.0)
        val y = call.input.optDouble("y", -1.0)
        if (x !in 0.0..1.0 || y !in 0.0..1.0) throw RpcError("BAD_REQUEST", "Invalid point")
        val board = call.store.tactics().getOrPut(channel.id) { TacticsBoard(channel.id) }
        board.signal = json("x" to x, "y" to y, "userId" to call.userId, "at" to System.currentTimeMillis())
        call.toolChanged("tactics", channel.id)
        board.toJson()
    }

    for (tool in listOf("activities", "tactics")) subscription("$tool.onChange") { call ->
        val channel = call.toolChannel(false)
        ({ event -> event.data.takeIf { event.topic == "channelTools" && it.optString("tool") == tool && it.optInt("channelId") == channel.id && call.store.canView(call.userId, channel) } })
    }
}
