// Stand-in for the chat server: the paths of the screen sharing, watching, remote control and channel tools area.
// Channel tools (store areas "activities" and "tactics", per voice channel): activities.read/write keep a shared
// list whose writes are applied once per operationId; tactics.read/write/signal keep a board (map, markers, last
// signal). Anyone who can see the voice channel reads; only members in its voice write. Every write pushes
// activities.onChange / tactics.onChange with the channel id.
package chat.inorivoice.stub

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
