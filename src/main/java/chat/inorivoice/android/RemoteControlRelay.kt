/*
 * Runs one remote-control session over a WebSocket that is opened from a fetched ticket. start()
 * sets a five-second deadline and asks `ticket` for a URL and ticket, then opens the socket
 * through `socketFactory`. The Listener sends an auth frame on open and passes each text frame to
 * frame(). The first "ready" frame cancels the deadline, starts a loop that re-authenticates every
 * two seconds, and calls `ready`. From then on, frames go to `receive` and send() may write to the
 * socket. Every error path goes through end(), which is final and calls `failed` unless the caller
 * closed the session.
 */
package chat.inorivoice.android

import java.net.URI
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

internal class RemoteControlRelay(
    private val grantId: String,
    private val epoch: Long,
    private val ticket: suspend (JSONObject) -> JSONObject,
    private val ready: () -> Unit,
    private val receive: (String, JSONObject) -> Unit,
    private val failed: () -> Unit,
    private val socketFactory: (Request, WebSocketListener) -> WebSocket,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : RemoteControlChannel {
    /**
     * end() cancels this scope, which also stops the deadline and the re-authentication loop. The
     * SupervisorJob keeps one failed child from cancelling the others before that.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var socket: WebSocket? = null
    private var endpoint = ""
    private var started = false
    private var active = false
    private var ended = false
    private var deadline: Job? = null

    override fun start() {
        // A relay runs at most once: it cannot start again after start() or after it has ended.
        if (started || ended) return
        started = true
        deadline = scope.launch {
            delay(5_000)
            end(notify = true)
        }
        scope.launch {
            try {
                val started = ticket(identity().put("receivedSeq", 0))
                // If the session ended while the ticket was pending, the result is dropped and no
                // socket is opened.
                if (ended) return@launch
                endpoint = started.getString("url")
                val url = URI(endpoint)
                // A URL that fails this check throws IllegalArgumentException, which the catch
                // below turns into a notified end.
                require(
                    url.scheme == "wss" &&
                        !url.host.isNullOrEmpty() &&
                        url.rawUserInfo == null &&
                        url.rawPath == "/control/ws" &&
                        url.rawQuery == null &&
                        url.rawFragment == null,
                )
                socket = socketFactory(Request.Builder().url(endpoint).build(), Listener(started))
            } catch (_: Exception) {
                end(notify = true)
            }
        }
    }

    private fun identity() = obj("grantId" to grantId, "workerEpoch" to epoch)

    private fun authenticate(ws: WebSocket, started: JSONObject) {
        val value = started.getString("ticket")
        // A renewed ticket must name the same URL that the socket was opened with, and be 1 to
        // 16,384 characters long.
        require(started.getString("url") == endpoint && value.length in 1..16_384)
        check(ws.send(obj("type" to "auth", "ticket" to value).toString()))
    }

    private fun frame(text: String) {
        // Frames over 512 KiB of UTF-8 throw here, and guarded() then ends the session.
        require(text.toByteArray(Charsets.UTF_8).size <= 524_288)
        val data = JSONObject(text)
        if (data.s("type") == "ready") {
            // A duplicate "ready" frame is ignored, so only one renewal loop and one ready() call
            // happen.
            if (active) return
            active = true
            deadline?.cancel()
            scope.launch {
                try {
                    // Re-authenticate with a fresh ticket while the session stays open.
                    while (isActive && !ended) {
                        delay(2_000)
                        // If a ticket fetch takes longer than 2.5 s, withTimeout throws, and the
                        // catch below ends the session.
                        val next = withTimeout(2_500) { ticket(identity().put("receivedSeq", 0)) }
                        if (!ended) authenticate(checkNotNull(socket), next)
                    }
                } catch (_: Exception) {
                    end(notify = true)
                }
            }
            ready()
            return
        }
        val msg = data.getString("path")
        val message = data.getJSONObject("data")
        // Any other frame is accepted only after "ready", with an allowed path and a grantId that
        // matches. workerEpoch must be numeric and, compared as a double, equal to epoch.
        require(
            active &&
                msg in setOf("control.onHostEvent", "control.onHeartbeat") &&
                message.s("grantId") == grantId &&
                message.opt("workerEpoch") is Number && message.getDouble("workerEpoch") == epoch.toDouble()
        )
        receive(msg, message)
    }

    override fun send(path: String, input: JSONObject): Boolean {
        if (!active || ended) return false
        return try {
            require(path == "control.input" || path == "control.heartbeat")
            // The input is copied first, so the caller's object is left unchanged. Any grantId or
            // workerEpoch in it is overwritten.
            val payload = JSONObject(input.toString()).put("grantId", grantId).put("workerEpoch", epoch)
            val text = obj("path" to path, "input" to payload).toString()
            val ws = checkNotNull(socket)
            val size = text.toByteArray(Charsets.UTF_8).size
            // A message is refused if it exceeds 64 KiB or would overfill the send queue. For
            // example, 60,000 bytes queued plus 6,000 new bytes makes 66,000, which is over
            // 65,536, so the session ends.
            require(size <= 65_536 && ws.queueSize() + size <= 65_536L)
            check(ws.send(text))
            true
        } catch (_: Exception) {
            end(notify = true)
            false
        }
    }

    override fun close() = end(notify = false)

    /**
     * Repeated calls do nothing, so close() after a failure never calls failed().
     */
    private fun end(notify: Boolean) {
        if (ended) return
        ended = true
        active = false
        socket?.cancel()
        socket = null
        scope.cancel()
        if (notify) failed()
    }

    private inner class Listener(private val started: JSONObject) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            scope.launch { guarded { authenticate(webSocket, started) } }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            scope.launch { guarded { frame(text) } }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            scope.launch { end(true) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // The end is dispatched onto the scope. If the session has already ended, the scope is
            // cancelled and this launch never runs.
            scope.launch { end(true) }
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scope.launch { end(true) }
        }
    }

    /**
     * Any exception from a callback becomes a notified end of the session.
     */
    private inline fun guarded(block: () -> Unit) {
        try { block() } catch (_: Exception) { end(notify = true) }
    }
}
