// Stand-in for the chat server: StubServer holds the store, the route registry and the live
// WebSocket sessions, and answers MockWebServer requests (plain HTTP via Http.kt, the RPC socket at
// "/?connectionParams=1" via Session.kt).
package chat.inorivoice.stub

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer(store: Store = Store.load(), val routes: Routes = Routes().also(::installDefaultRoutes)) {
    /** The seed as it was at start, so [reset] can begin again from it. */
    private val seed = store.seed.toString()
    var store: Store = store
        private set
    private val web = MockWebServer()
    internal val sessions = CopyOnWriteArrayList<Session>()
    /** Every handler and every HTTP endpoint runs under this lock, so the store needs no other locking. */
    val lock = Any()
    val version = "inori-stub-1"

    /** The HTTP origin, e.g. http://127.0.0.1:8787 (no trailing slash). */
    val url: String get() = "http://127.0.0.1:${web.port}"

    fun start(port: Int = 0): StubServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) MockResponse().withWebSocketUpgrade(Session(this@StubServer))
                else synchronized(lock) { Http.handle(this@StubServer, request) }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun close() {
        sessions.forEach { it.socket?.close(1001, "server closing") }
        sessions.clear()
        web.shutdown()
    }

    /** Drops every live link and starts again from the seed, so each test sees the same server. */
    fun reset() = synchronized(lock) {
        sessions.forEach { it.socket?.close(1001, "server reset") }
        sessions.clear()
        store = Store(org.json.JSONObject(seed))
    }

    /** Tells every live client to drop its link and connect again, as a restarting server does. */
    fun dropConnections() {
        sessions.forEach { it.socket?.send(json("method" to "reconnect").toString()) }
    }

    /** Offers [event] to every live subscription; each one's filter decides what, if anything, to push. */
    fun publish(event: Event) {
        sessions.forEach { it.push(event) }
    }
}
