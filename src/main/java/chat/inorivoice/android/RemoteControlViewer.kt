/*
 * Wraps one viewer's remote-control session and exposes its state and granted capabilities as
 * Compose state. Session state changes arrive in changed, which builds a RemoteControlInput from
 * the grant's caps on ACTIVE and tears it down on ENDED. Geometry frames are cached, so an input
 * built later still gets the latest one. Calling request after the session has ended swaps in a
 * fresh session.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

class RemoteControlViewer(
    private val authority: RemoteControlAuthority,
    private val source: RemoteControlSource,
    private val viewerId: Int,
    private val makeRelay: (
        JSONObject, () -> Unit, (String, JSONObject) -> Unit, () -> Unit
    ) -> RemoteControlChannel,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    var state by mutableStateOf(RemoteControlSession.State.IDLE)
        private set
    var input: RemoteControlInput? by mutableStateOf(null)
        private set
    var textAllowed by mutableStateOf(false)
        private set
    var keyboardAllowed by mutableStateOf(false)
        private set
    var mouseAllowed by mutableStateOf(false)
        private set
    var touchMode by mutableStateOf(RemoteTouchMode.CLICK)

    private var geometry: JSONObject? = null
    private var session = createSession()

    private fun createSession() = RemoteControlSession(
        authority, source.producerId, source.userId, viewerId, makeRelay,
        ::changed,
        { frame ->
            if (frame.opt("k") == "geom") {
                geometry = frame
                input?.geometry(frame)
            }
        },
        dispatcher = dispatcher,
    )

    fun request() {
        // An ended session is never reused: stale geometry is dropped and a new session built
        // before requesting.
        if (state == RemoteControlSession.State.ENDED) {
            geometry = null
            session = createSession()
        }
        session.request()
    }

    /** Puts an ended viewer back to IDLE with a fresh session, so the panel offers a new request. */
    fun reset() {
        if (state != RemoteControlSession.State.ENDED) return
        geometry = null
        session = createSession()
        state = RemoteControlSession.State.IDLE
    }

    private fun changed(next: RemoteControlSession.State, @Suppress("UNUSED_PARAMETER") reason: String?) {
        state = next
        if (next == RemoteControlSession.State.ACTIVE) {
            val caps = session.grant?.optJSONArray("caps")
            // Collects the caps entries as strings; a missing grant or array yields an empty set,
            // leaving every flag false.
            val allowed = buildSet { for (i in 0 until (caps?.length() ?: 0)) caps?.optString(i)?.let(::add) }
            textAllowed = "text" in allowed
            keyboardAllowed = "keyboard" in allowed
            mouseAllowed = "mouse" in allowed
            touchMode = RemoteTouchMode.CLICK
            input = RemoteControlInput(allowed, session::send, { session.stop("disconnected") })
            geometry?.let { input?.geometry(it) }
        } else if (next == RemoteControlSession.State.ENDED) {
            // The property is cleared before the old input is closed.
            val old = input
            input = null
            old?.close()
            textAllowed = false
            keyboardAllowed = false
            mouseAllowed = false
        }
    }

    /**
     * The input is released before the session is stopped.
     */
    fun stop() { input?.release(); session.stop() }
}
