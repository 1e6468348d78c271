// Stand-in for the chat server: StubServer holds the store, the route registry and the live
// WebSocket sessions, and answers MockWebServer requests over TLS (HTTP via Http.kt, the RPC socket at
// "/?connectionParams=1" via Session.kt), with the self-signed certificate relay-tls.p12 for 127.0.0.1.
package chat.inorivoice.stub

import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** The stand-ins' TLS (this port and the control relay's): the certificate in relay-tls.p12, password inori-relay. */
internal val standInTls: SSLSocketFactory by lazy {
    val password = "inori-relay".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { StubServer::class.java.getResourceAsStream("/relay-tls.p12").use { load(it, password) } }
    SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null) }.socketFactory
}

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

    /** The HTTPS origin, e.g. https://127.0.0.1:8787 (no trailing slash). */
    val url: String get() = "https://127.0.0.1:${web.port}"

    fun start(port: Int = 0): StubServer {
        web.useHttps(standInTls, false)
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
