// Stand-in for the chat server: the RPC route registry (path -> handler), the per-call context,
// the error type that becomes {"error":{message,data:{code}}}, push events and small JSON helpers.
package chat.inorivoice.stub

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by handlers; the session turns it into an error reply with data.code = [code]. */
class RpcError(val code: String, message: String, val extra: Map<String, Any?> = emptyMap()) : Exception(message)

/** Something that changed in the store; live subscriptions decide whether and what to push. */
class Event(val topic: String, val data: JSONObject)

/** One request: who asks ([userId]), with which input, against which server. */
class Call(val server: StubServer, val session: Session, val input: JSONObject) {
    val store: Store get() = server.store
    val userId: Int get() = session.userId
    val me: User get() = store.user(userId)

    fun int(key: String): Int = optInt(key) ?: throw RpcError("BAD_REQUEST", "$key is required")
    fun optInt(key: String): Int? = if (input.has(key) && !input.isNull(key)) input.optInt(key) else null
    fun str(key: String): String = optStr(key)?.takeIf { it.isNotBlank() } ?: throw RpcError("BAD_REQUEST", "$key is required")
    fun optStr(key: String): String? = if (input.has(key) && !input.isNull(key)) input.optString(key) else null

    /** Pushes [data] to every live subscription interested in [topic]. */
    fun publish(topic: String, data: JSONObject) = server.publish(Event(topic, data))
}

typealias Handler = (Call) -> Any?
/** Called once when the subscription starts; the returned filter maps each event to pushed data, or null to skip it. */
typealias SubscriptionHandler = (Call) -> (Event) -> Any?

/**
 * Path -> handler map the server consults for every socket request. Each area file adds its paths
 * with an extension function (see [installDefaultRoutes]); tests or other files may add more at any
 * time with [query], [mutation] or [subscription].
 */
class Routes {
    class Route(val subscription: Boolean, val handler: Handler?, val subscribe: SubscriptionHandler?)

    private val routes = ConcurrentHashMap<String, Route>()

    fun query(path: String, handler: Handler) { routes[path] = Route(false, handler, null) }
    /** Queries and mutations share one namespace; the method the client uses is not enforced. */
    fun mutation(path: String, handler: Handler) = query(path, handler)
    fun subscription(path: String, handler: SubscriptionHandler) { routes[path] = Route(true, null, handler) }
    operator fun get(path: String): Route? = routes[path]
}

/** The areas served by default; a new area file adds one line here. */
fun installDefaultRoutes(routes: Routes) {
    routes.installOthers()
    routes.installCommunities()
    routes.installRelationships()
    routes.installMessages()
    routes.installChat()
    routes.installThreads()
    routes.installExtras()
    routes.installSocial()
    routes.installSettings()
    routes.installAdmin()
    routes.installChannelAdmin()
    routes.installEvents()
    routes.installVoice()
    routes.installScreen()
    routes.installMedia()
    routes.installNavigation()
    // The structure and social streams: each write that touches them pushes its path (see changeTopic).
    for (topic in listOf("communities", "relationships")) routes.subscription("$topic.onChange") { { event -> event.data.takeIf { event.topic == topic } } }
}

/** Builds a JSONObject; null becomes JSON null, lists and maps become arrays and objects. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, toJson(v)) } }

fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
    else -> value
}

fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map { optInt(it) }
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
