/*
 * Keeps one WebSocket session that carries id-tagged JSON requests and subscriptions, and makes
 * plain HTTP calls for capability checks, login, invite preview and uploads. connect opens the
 * socket and sends the token when it opens, then runs an initialize call, falling back to a
 * handshake and join. request and subscribe store a deferred in pending under a fresh id, and
 * dispatch completes it or hands data to a subscription callback when a message with that id
 * arrives. fail and close drain pending and subscriptions, and the generation counter lets
 * callbacks from an older socket be ignored. Queries can go through the regional read client, and
 * mutations notify it before and after they run.
 */
package chat.inorivoice.android

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

class Rpc(private val origin: String = ORIGIN) {
    /**
     * Set true in onOpen and false in fail and close; request and subscribe refuse to send while
     * it is false.
     */
    @Volatile var connected = false
        private set
    /**
     * Set by close so that fail does not call onDisconnect for a shutdown this class started;
     * connect resets it.
     */
    @Volatile private var deliberate = false
    @Volatile private var socket: WebSocket? = null
    /**
     * Both lambdas send through request, so regional traffic shares this socket, its ids and its
     * 25-second timeout.
     */
    private val regional = RegionalReadClient({ path, input -> request("query", path, input) }, { path, input -> request("mutation", path, input) })
    /**
     * One client serves both the WebSocket and the HTTP calls; the 15-second ping keeps an idle
     * socket alive and exposes a dead one.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    @Volatile var token = ""
        private set
    /**
     * Request id to the deferred that dispatch completes; callers remove their own entry in
     * finally, so a late reply finds nothing.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any?>>()
    /**
     * For a "data" result, an id found here wins over pending, so stream updates never complete a
     * query.
     */
    private val subscriptions = ConcurrentHashMap<Int, (Any?) -> Unit>()
    /**
     * Requests and subscriptions draw from the same counter, so their ids cannot clash on the
     * socket.
     */
    private val next = AtomicInteger()
    /**
     * Bumped by every connect and close; listener callbacks compare it with the value they
     * captured to detect a stale socket.
     */
    private val connectionGeneration = AtomicInteger()
    internal val storageOrigin: String get() = origin
    val businessReadNode: String get() = regional.activeNode
    internal val connectionRevision: Int get() = connectionGeneration.get()
    /**
     * Receives the close code and reason when the link drops without close having been called
     * since the last connect.
     */
    var onDisconnect: (Int, String) -> Unit = { _, _ -> }

    /**
     * Reads the typedFriendInviteLogin flag from the info endpoint, giving false when the flag is
     * absent; a non-2xx reply throws instead.
     */
    suspend fun supportsFriendInviteLogin(): Boolean = withContext(Dispatchers.IO) {
        val response = http.newCall(Request.Builder().url("$origin/info").build()).execute()
        response.use {
            if (!it.isSuccessful) throw IllegalStateException("Could not load server capabilities")
            JSONObject(it.body?.string() ?: "{}").optBoolean("typedFriendInviteLogin")
        }
    }

    /**
     * The preview endpoint is called only if the info endpoint advertises invitePreview; otherwise
     * a result with temporary set to false comes back.
     */
    suspend fun previewLoginInvite(code: String): JSONObject = withContext(Dispatchers.IO) {
        val previewAvailable = http.newCall(Request.Builder().url("$origin/info").build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Invitation preview unavailable")
            JSONObject(response.body?.string() ?: "{}").optBoolean("invitePreview")
        }
        if (!previewAvailable) return@withContext obj("temporary" to false)
        val body = obj("code" to code).toString().toRequestBody("application/json".toMediaType())
        // A signed-in caller names itself, so the server can tell it already belongs to the community.
        val preview = Request.Builder().url("$origin/invites/preview").apply { if (connected) header("x-token", token) }
        http.newCall(preview.post(body).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Invitation preview unavailable")
            JSONObject(response.body?.string() ?: "{}")
        }
    }

    suspend fun login(identity: String, password: String, invite: String = "", friendInvite: String = ""): String = withContext(Dispatchers.IO) {
        // Trimmed and lowercased, so " Bob@Mail " and "bob@mail" send the same identity.
        val normalizedIdentity = identity.trim().lowercase()
        val payload = obj("identity" to normalizedIdentity, "password" to password)
        if (invite.isNotBlank()) {
            payload.put("invite", invite)
        }
        if (friendInvite.isNotBlank()) {
            payload.put("friendInvite", friendInvite)
        }
        val request = Request.Builder().url("$origin/login")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = http.newCall(request).execute()
        response.use {
            // A 429 or any 5xx throws before the body is read, and Retry-After counts only as a
            // positive integer: "30" gives 30, while "0" or a date gives null.
            val transient = it.code == 429 || it.code >= 500
            val retryAfter = if (transient) it.header("Retry-After")?.toLongOrNull()?.takeIf { value -> value > 0 } else null
            if (transient) throw LoginFailure(it.code, "", retryAfter)
            val text = it.body?.string().orEmpty()
            // A body that does not parse becomes an empty object, so the failure below is still a
            // LoginFailure and not a JSONException.
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                JSONObject()
            }
            val token = json.opt("token") as? String
            // The message comes from the identity error, then the password error, then the
            // top-level message or error field.
            if (!it.isSuccessful || token.isNullOrBlank()) {
                val errors = json.optJSONObject("errors")
                throw LoginFailure(
                    it.code,
                    errors?.s("identity")?.takeIf(String::isNotBlank)
                        ?: errors?.s("password")?.takeIf(String::isNotBlank)
                        ?: json.s("message", json.s("error"))
                )
            }
            token
        }
    }

    suspend fun connect(token: String, locale: String, serverPassword: String? = null): JSONObject {
        // close cancels any earlier socket and calls and bumps the generation, so the increment
        // below gives this attempt its own number.
        close()
        val generation = connectionGeneration.incrementAndGet()
        this.token = token
        deliberate = false
        val ready = CompletableDeferred<Unit>()
        val url = "${origin.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")}/?connectionParams=1"
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A newer connect or close, or a changed token, makes this socket stale, so it is
                // shut and ready fails. Otherwise authentication is sent before ready completes,
                // so it goes out ahead of the first request.
                if (generation != connectionGeneration.get() || !token.contentEquals(this@Rpc.token)) {
                    webSocket.close(1000, "superseded")
                    ready.completeExceptionally(CancellationException("Connection superseded"))
                    return
                }
                connected = true
                webSocket.send(obj("method" to "authentication", "params" to obj("token" to token)).toString())
                ready.complete(Unit)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (generation != connectionGeneration.get()) return
                dispatch(JSONObject(text))
            }

            override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                // Only the current socket reports; one replaced by a later connect or cleared by
                // close is ignored here.
                if (webSocket === socket) {
                    if (!ready.isCompleted) ready.completeExceptionally(error)
                    fail(1006, error.message ?: "connection lost")
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (webSocket === socket) {
                    if (!ready.isCompleted) ready.completeExceptionally(CancellationException("Connection closed"))
                    fail(code, reason)
                }
            }
        })
        try {
            // The 10 seconds cover both opening the socket and initializing, so they cut short the
            // 25-second per-request timeout.
            return withTimeout(10_000) {
                ready.await()
                try {
                    val initializePayload = obj("locale" to locale)
                    if (serverPassword != null) initializePayload.put("password", serverPassword)
                    jo(query("others.initialize", initializePayload)).also { body ->
                        if (body.optInt("regionalReadProtocol") == 1) regional.enable()
                    }
                } catch (e: RpcFailure) {
                    // Servers without "others.initialize" fall back to the handshake/join flow
                    if (e.code != "NOT_FOUND") throw e
                    // This fallback runs only when initialize is missing, shown by a NOT_FOUND
                    // code; any other failure was rethrown above.
                    val info = jo(query("others.handshake"))
                    // Checked locally: if the server wants a password and none was given, this
                    // fails with FORBIDDEN before joinServer is sent.
                    if (info.optBoolean("hasPassword") && serverPassword == null) {
                        throw RpcFailure("FORBIDDEN", "Invalid password")
                    }
                    val preJoinPayload = obj("handshakeHash" to info.s("handshakeHash"), "locale" to locale)
                    if (serverPassword != null) preJoinPayload.put("password", serverPassword)
                    jo(query("others.joinServer", preJoinPayload)).also { body ->
                        if (body.optInt("regionalReadProtocol") == 1) regional.enable()
                    }
                }
            }
        } catch (error: Exception) {
            // The teardown runs only if no newer connect or close has happened, so a failed
            // attempt cannot kill the connection that replaced it.
            if (generation == connectionGeneration.get()) close()
            throw error
        }
    }

    private fun dispatch(message: JSONObject) {
        // The socket is dropped at once without a close handshake, and the listener callbacks
        // decide whether to report it.
        if (message.s("method") == "reconnect") {
            socket?.cancel()
            return
        }
        val id = message.id()
        // An error completes the matching call with an RpcFailure; missing data gives an empty
        // code, 0 seconds and false flags.
        if (message.has("error")) {
            val error = message.getJSONObject("error")
            val text = error.s("message", "Request failed")
            val data = error.optJSONObject("data")
            pending.remove(id)?.completeExceptionally(
                RpcFailure(
                    data?.s("code").orEmpty(),
                    text,
                    data?.optInt("slowModeRetryAfterSeconds") ?: 0,
                    data?.opt("pollSendRejected") == true,
                    data?.opt("pollReplyTargetMissing") == true,
                    data?.opt("replyTargetMissing") == true
                )
            )
            // An error without an id cannot be tied to one call, so it brings down the whole
            // connection with code 4003.
            if (!message.has("id")) fail(4003, text)
            return
        }
        val result = message.optJSONObject("result") ?: return
        // "started" ends subscribe's wait with null, "data" goes to a callback or else to a
        // waiting query, "stopped" drops the callback, and any other type is ignored.
        when (result.s("type")) {
            "started" -> pending.remove(id)?.complete(null)
            "data" -> {
                val payload = result.opt("data")
                subscriptions[id]?.invoke(payload)
                    ?: pending.remove(id)?.complete(payload)
            }
            "stopped" -> subscriptions.remove(id)
        }
    }

    private fun fail(code: Int, reason: String) {
        // This guard turns repeat calls into no-ops once the link is down and drained. Callers
        // must subscribe again after reconnecting, because every callback is dropped below.
        if (!connected && pending.isEmpty()) return
        connected = false
        pending.values.forEach { it.completeExceptionally(IOException(reason)) }
        pending.clear()
        subscriptions.clear()
        if (!deliberate) onDisconnect(code, reason)
    }

    private suspend fun request(method: String, path: String, input: JSONObject?): Any? {
        if (!connected) throw ConnectException("Disconnected")
        val id = next.incrementAndGet()
        val deferred = CompletableDeferred<Any?>()
        // The deferred is registered before sending, so even an instant reply finds it.
        pending[id] = deferred
        try {
            val params = obj("path" to path)
            if (input != null) params.put("input", input)
            val envelope = obj("id" to id, "method" to method, "params" to params).toString()
            if (socket?.send(envelope) != true) throw ConnectException("Disconnected")
            return withTimeout(25_000) { deferred.await() }
        } catch (timeout: TimeoutCancellationException) {
            // If the caller was cancelled, ensureActive rethrows that cancellation; otherwise the
            // 25-second timeout becomes a SocketTimeoutException.
            coroutineContext.ensureActive()
            throw SocketTimeoutException("Request timed out").apply { initCause(timeout) }
        } finally {
            pending.remove(id)
        }
    }

    suspend fun query(path: String, input: JSONObject? = null): Any? {
        if (connected) {
            // Only while connected is the regional client offered the query; the pair's first
            // value says whether it handled it, and if not the query goes to the origin.
            val routed = regional.tryQuery(path, input)
            if (routed.first) return routed.second
        }
        return request("query", path, input)
    }

    /**
     * Always goes straight to the origin, never to the regional client.
     */
    internal suspend fun queryOrigin(path: String, input: JSONObject?): Any? {
        return request("query", path, input)
    }
    suspend fun mutate(path: String, input: JSONObject? = null): Any? {
        // The second call sits in finally, so the regional client hears about the write on both
        // sides even if the mutation fails.
        regional.notifyWrite(path)
        try {
            return request("mutation", path, input)
        } finally {
            regional.notifyWrite(path)
        }
    }

    /**
     * All subscriptions start at once and the ids come back in path order; if one fails,
     * coroutineScope cancels the rest and rethrows.
     */
    suspend fun subscribeAll(paths: List<String>, handler: (String, Any?) -> Unit): List<Int> {
        val startedIds = ConcurrentHashMap.newKeySet<Int>()
        return try {
            coroutineScope {
                paths.map { path -> async { subscribe(path) { data -> handler(path, data) }.also { startedIds.add(it) } } }.awaitAll()
            }
        } catch (error: Throwable) {
            startedIds.forEach(::unsubscribe)
            throw error
        }
    }

    suspend fun subscribe(path: String, callback: (Any?) -> Unit): Int {
        return subscribe(path, null, callback)
    }

    suspend fun subscribe(path: String, input: JSONObject?, callback: (Any?) -> Unit): Int {
        // The socket is captured so the stop message in the catch goes to the same socket even if
        // a reconnect happens meanwhile.
        val active = socket
        if (!connected || active == null) throw IllegalStateException("连接已断开 / Disconnected")
        val id = next.incrementAndGet()
        val started = CompletableDeferred<Any?>()
        // Both are set before sending: the "started" acknowledgement completes pending, and any
        // data goes to the callback.
        pending[id] = started
        subscriptions[id] = callback
        try {
            val params = obj("path" to path)
            if (input != null) params.put("input", input)
            val envelope = obj("id" to id, "method" to "subscription", "params" to params).toString()
            // A refused send makes check throw IllegalStateException, which takes the cleanup path
            // below.
            check(active.send(envelope))
            withTimeout(25_000) { started.await() }
        } catch (error: Exception) {
            subscriptions.remove(id)
            // After any failure, including timeout or cancellation, a stop message is sent so the
            // server does not keep the stream open.
            active.send(obj("id" to id, "method" to "subscription.stop").toString())
            throw error
        } finally {
            pending.remove(id)
        }
        return id
    }

    fun unsubscribe(id: Int) {
        subscriptions.remove(id)
        // Cancelling a start that is still pending makes a concurrent subscribe fail into its
        // cleanup path; the stop message is sent even for an unknown id.
        pending.remove(id)?.cancel()
        socket?.send(obj("id" to id, "method" to "subscription.stop").toString())
    }

    fun close() {
        regional.reset()
        // Bumping the generation, setting deliberate and nulling socket before the socket closes
        // means its onClosed fails the identity check and skips fail. Pending calls are then
        // cancelled, not failed with IOException.
        connectionGeneration.incrementAndGet()
        deliberate = true
        connected = false
        val active = socket
        socket = null
        active?.close(1000, "logout")
        pending.values.forEach { it.cancel() }
        pending.clear()
        subscriptions.clear()
    }

    suspend fun upload(name: String, bytes: ByteArray, expectedToken: String = token): String = withContext(Dispatchers.IO) {
        // expectedToken defaults to the current token; a caller that captured an older one is
        // refused once the account has changed.
        if (expectedToken.isBlank() || token != expectedToken) throw CancellationException("Upload account changed")
        // The local limit is 25 MiB, or 26,214,400 bytes, reported as 413 without any network
        // call.
        if (bytes.size > 25 * 1024 * 1024) throw UploadFailure(413, "local size limit")
        // Spaces become %20 rather than +, so "a b.png" is sent as "a%20b.png".
        val encodedName = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val request = Request.Builder().url("$origin/upload")
            .header("x-token", expectedToken)
            .header("x-file-name", encodedName)
            .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = try {
                JSONObject(text)
            } catch (e: JSONException) {
                null
            }
            // A failure carries the server's error text; a success without a non-blank id throws
            // with the status code only.
            if (!response.isSuccessful) throw UploadFailure(response.code, json?.s("error").orEmpty())
            (json?.opt("id") as? String)?.takeIf { it.isNotBlank() } ?: throw UploadFailure(response.code)
        }
    }

}
