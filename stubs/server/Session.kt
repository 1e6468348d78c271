// Stand-in for the chat server: one WebSocket connection. Reads {"method":"authentication"} first,
// then dispatches {"id","method":"query"|"mutation"|"subscription","params":{path,input}} through
// the Routes registry, and keeps this connection's live subscriptions.
package chat.inorivoice.stub

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Session(private val server: StubServer) : WebSocketListener() {
    @Volatile var socket: WebSocket? = null
        private set
    /** The signed-in user, 0 until a valid authentication message arrives. */
    @Volatile var userId = 0
        private set
    private val subscriptions = ConcurrentHashMap<Int, (Event) -> Any?>()

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        server.sessions += this
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        socket = webSocket
        val message = try { JSONObject(text) } catch (e: Exception) { return send(error(null, "BAD_REQUEST", "Malformed JSON")) }
        val id = if (message.has("id")) message.optInt("id") else null
        val method = message.optString("method")
        synchronized(server.lock) {
            when {
                method == "authentication" -> authenticate(message.optJSONObject("params")?.optString("token").orEmpty())
                method == "subscription.stop" && id != null -> {
                    subscriptions.remove(id)
                    send(json("id" to id, "result" to json("type" to "stopped")))
                }
                method in setOf("query", "mutation", "subscription") && id != null -> handle(id, method, message.optJSONObject("params") ?: JSONObject())
                else -> send(error(id, "BAD_REQUEST", "Unknown method $method"))
            }
        }
    }

    private fun authenticate(token: String) {
        val user = server.store.tokens[token]
        // No id: the client fails the whole link (code 4003).
        if (user == null) send(error(null, "UNAUTHORIZED", "Invalid token")) else userId = user
    }

    private fun handle(id: Int, method: String, params: JSONObject) {
        val path = params.optString("path")
        try {
            if (userId == 0) throw RpcError("UNAUTHORIZED", "Not authenticated")
            val route = server.routes[path] ?: throw RpcError("NOT_FOUND", "No such procedure: $path")
            if (route.subscription != (method == "subscription")) throw RpcError("BAD_REQUEST", "$path cannot be called as a $method")
            val call = Call(server, this, params.optJSONObject("input") ?: JSONObject())
            if (route.subscription) {
                val filter = route.subscribe!!(call)
                subscriptions[id] = filter
                send(json("id" to id, "result" to json("type" to "started")))
            } else {
                send(json("id" to id, "result" to json("type" to "data", "data" to route.handler!!(call))))
                // A write tells the structure and social streams that their lists may have changed.
                if (method == "mutation") changeTopic(path)?.let { call.publish(it, json("path" to path)) }
            }
        } catch (e: RpcError) {
            send(error(id, e.code, e.message ?: e.code, e.extra))
        } catch (e: Exception) {
            send(error(id, "INTERNAL_SERVER_ERROR", e.toString()))
        }
    }

    /** Called with the server lock held. */
    internal fun push(event: Event) {
        if (userId == 0) return
        subscriptions.forEach { (id, filter) ->
            val data = try { filter(event) } catch (e: RpcError) { null } ?: return@forEach
            send(json("id" to id, "result" to json("type" to "data", "data" to data)))
        }
    }

    private fun error(id: Int?, code: String, text: String, extra: Map<String, Any?> = emptyMap()) =
        json("error" to json("message" to text, "data" to toJson(extra + ("code" to code)))).apply { if (id != null) put("id", id) }

    private fun send(reply: JSONObject) {
        socket?.send(reply.toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        drop()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

    private fun drop() {
        subscriptions.clear()
        server.sessions -= this
    }
}

/** The stream a successful write to [path] touches: "communities" for the structure, "relationships" for the social lists. */
internal fun changeTopic(path: String): String? = when (path.substringBefore('.')) {
    "communities", "channels", "categories", "member", "community", "invites" -> "communities"
    "relationships", "dms", "users", "requests" -> "relationships"
    else -> null
}
