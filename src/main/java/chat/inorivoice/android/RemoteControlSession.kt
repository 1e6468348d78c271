/*
 * Follows one remote-control grant from request to end, with a single monotonic clock (`now`)
 * bounding every phase through one `deadline` field. `request` subscribes to grant, revoke and
 * lease events, sends the request and starts a 250 ms ticker. `accept` validates a grant and opens
 * the relay; the relay's open callback moves the session to ACTIVE. After that, `receive`, `tick`
 * and `send` keep the heartbeat exchange and lease alive until `stop`. `stop` is the single exit:
 * it releases every resource, reports the reason through `changed`, and may launch a best-effort
 * revoke.
 */
package chat.inorivoice.android

import android.os.SystemClock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Deterministic grant follower for the native Android control client.
 * One clock starts every local bound and compares only elapsed monotonic time.
 */
class RemoteControlSession(
    private val authority: RemoteControlAuthority,
    private val shareId: String,
    private val hostId: Int,
    private val viewerId: Int,
    private val makeRelay: (JSONObject, () -> Unit, (String, JSONObject) -> Unit, () -> Unit) -> RemoteControlChannel?,
    private val changed: (State, String?) -> Unit,
    private val hostMessage: (JSONObject) -> Unit,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    // States only move forward; ENDED is terminal, so every entry point checks it first and
    // returns.
    enum class State { IDLE, REQUESTING, CONNECTING, ACTIVE, ENDED }
    private companion object {
        const val REQUEST_WINDOW_MS = 30_000L
        const val HEARTBEAT_MS = 1_000L
        const val SILENCE_MS = 5_000L
        const val REVOKE_TIMEOUT_MS = 5_000L
        const val MAX_ID = 120
        /**
         * Integers above this bound are rejected by `integer`, so values outside the exactly
         * representable double range never reach comparisons.
         */
        const val MAX_SAFE_INTEGER = 9_007_199_254_740_991.0
    }

    val requestId = UUID.randomUUID().toString()
    // Echoed back as clientNonce; `accept` only takes a grant that carries this exact value.
    private val nonce = UUID.randomUUID().toString()
    private val caps = setOf("mouse", "keyboard", "text")
    // Completed by `stop`, so no coroutine can be launched in this scope after the session ends.
    private val lifetime = SupervisorJob()
    private val scope = CoroutineScope(lifetime + dispatcher)
    private val subscriptions = mutableListOf<Int>()
    var state = State.IDLE
        private set
    // The single bound for the current phase: the request window while REQUESTING, then the lease
    // end once a grant is accepted.
    private var deadline = 0L
    private var ticker: Job? = null
    /** Copy of the accepted grant; cleared when the session ends. */
    var grant: JSONObject? = null
        private set
    private var identity: JSONObject? = null
    private var relay: RemoteControlChannel? = null
    private var lastPeer = 0L
    private var lastProbe = 0L
    private var probe = 0L
    // Probe id still awaiting a response; -1 means none is outstanding.
    private var pendingProbe = -1L
    // Highest probe id answered for the peer, so replayed or reordered probes are ignored.
    private var peerProbe = -1L

    // Works only once, from IDLE; a second call or a call after stop does nothing.
    fun request() {
        if (state != State.IDLE) return
        if (!authority.current()) return stop("disconnected", false)
        state = State.REQUESTING
        deadline = now() + REQUEST_WINDOW_MS
        changed(state, null)
        // Polls `tick` every 250 ms, so each timeout is detected within about a quarter second.
        ticker = scope.launch { while (isActive) { delay(250); tick() } }
        scope.launch {
            try {
                withTimeout(REQUEST_WINDOW_MS) {
                    listOf("control.onGranted", "control.onRevoked", "control.onLease").forEach { path ->
                        if (state != State.REQUESTING) return@withTimeout
                        // Each event is relaunched on the scope, so handlers run on the session
                        // dispatcher and not inside the subscribe callback.
                        val token = authority.subscribe(path) { data -> scope.launch { event(path, data) } }
                        // If the session ended while subscribing, the token is released at once
                        // instead of being kept.
                        if (state == State.ENDED) authority.unsubscribe(token) else subscriptions.add(token)
                    }
                    if (state != State.REQUESTING || !authority.current()) return@withTimeout
                    authority.request(obj(
                        "requestId" to requestId, "shareId" to shareId, "protocolVersion" to 2,
                        "keySpace" to "scancode1", "offeredCaps" to JSONArray(caps.toList()),
                        "requiredCaps" to JSONArray(), "clientNonce" to nonce, "regionalRelay" to true
                    ))
                    // If stop ran while the request was in flight, the grant is revoked anyway,
                    // with no identity, only the request id.
                    if (state == State.ENDED && authority.canRevoke()) revoke("viewer", null)
                }
            } catch (_: Exception) { stop("disconnected") }
        }
    }

    private fun integer(data: JSONObject, key: String): Long? {
        val number = data.opt(key) as? Number ?: return null
        val value = number.toDouble(); val integer = number.toLong()
        // Accepts only non-negative whole numbers, e.g. 3.0 gives 3, while 3.5 (3.5 != 3.0) and -1
        // give null.
        return integer.takeIf { value.isFinite() && value == integer.toDouble() && it in 0..MAX_SAFE_INTEGER.toLong() }
    }
    // Lease length must be 1 to 600000 ms; 0 or 600001 gives null.
    private fun duration(data: JSONObject): Long? = integer(data, "leaseDurationMs")?.takeIf { it in 1..600_000L }
    // False when no identity has been recorded yet, so no event matches before a valid grant.
    private fun matches(data: JSONObject): Boolean = identity?.let { data.opt("grantId") == it.opt("grantId") && integer(data, "workerEpoch") == integer(it, "workerEpoch") } == true

    private fun event(path: String, data: JSONObject) {
        if (state == State.ENDED) return
        if (!authority.current()) return stop("disconnected")
        if (path == "control.onGranted") return accept(data)
        // Before a grant, a revoke is matched by request id; after one, by grant id and worker
        // epoch.
        val denied = if (grant == null) data.opt("requestId") == requestId else matches(data)
        if (path == "control.onRevoked" && denied) return stop(s(data, "reason", "revoked"), false)
        val active = grant ?: return; val version = integer(data, "leaseVersion") ?: return; val duration = duration(data) ?: return
        // Only committed leases with a strictly higher version extend the session; the new
        // deadline counts from now, e.g. version 2 over 1 with 30000 ms sets deadline to
        // now()+30000.
        if (path == "control.onLease" && matches(data) && data.opt("phase") == "committed" && version > active.getLong("leaseVersion")) {
            active.put("leaseVersion", version); deadline = now() + duration
        }
    }
    private fun accept(data: JSONObject) {
        if (state != State.REQUESTING || data.opt("requestId") != requestId) return
        val epoch = integer(data, "workerEpoch"); val grantId = data.opt("grantId") as? String
        // Identity is recorded before validation, so a revoke in `stop` can still name a rejected
        // grant.
        if (!grantId.isNullOrEmpty() && epoch != null && epoch > 0) identity = obj("grantId" to grantId, "workerEpoch" to epoch)
        // A grant arriving after the request window counts as a timeout, not a mismatch.
        if (now() >= deadline) return stop("timeout")
        val offered = acceptNames(data, "offeredCaps"); val required = acceptNames(data, "requiredCaps")
        val accepted = acceptNames(data, "caps"); val duration = duration(data)
        // Accepted caps must be offered, locally supported, include mouse or keyboard and cover
        // every required cap; any e2e offer rejects the grant.
        val valid =
            identity != null && grantId!!.length <= MAX_ID && data.opt("shareId") == shareId &&
            integer(data, "hostId") == hostId.toLong() && integer(data, "granteeId") == viewerId.toLong() &&
            data.opt("clientNonce") == nonce && integer(data, "protocolVersion") == 2L &&
            data.opt("keySpace") == "scancode1" && data.opt("encoding") == "plain" &&
            (integer(data, "leaseVersion") ?: 0L) >= 1 && duration != null && offered != null &&
            required != null && accepted != null && !offered.contains("e2e") &&
            accepted.all { offered.contains(it) } &&
            (accepted.contains("mouse") || accepted.contains("keyboard")) &&
            required.all { accepted.contains(it) } && accepted.all { caps.contains(it) }
        if (!valid) return stop("version_mismatch")
        // The grant is stored as a deep copy through its string form, so later lease updates never
        // touch the caller's object.
        grant = JSONObject(data.toString()); deadline = now() + duration; state = State.CONNECTING; changed(state, null)
        // The `changed` callback may have stopped the session, so the relay is only built if it is
        // still connecting.
        if (state != State.CONNECTING) return
        try { relay = makeRelay(
            JSONObject(identity.toString()),
            { if (state == State.CONNECTING) {
                // The relay may open after the lease ran out; that case ends the session instead
                // of going ACTIVE.
                if (authority.current() && now() < deadline) {
                    state = State.ACTIVE; lastPeer = now(); lastProbe = now()
                    grant?.optJSONObject("geometry")?.let(hostMessage)
                    changed(state, null)
                } else stop("disconnected")
            } },
            ::receive,
            { stop("disconnected") },
        ); relay?.start() }
        catch (_: Exception) { stop("disconnected") }
    }
    /** Reads a string array; null when missing or when any entry is not a string. */
    private fun acceptNames(json: JSONObject, key: String): List<String>? {
        // `optJSONArray` returns null for a missing or non-array value, which gives null here too.
        val values = json.optJSONArray(key) ?: return null; val out = ArrayList<String>(values.length())
        for (index in 0 until values.length()) out.add(values.opt(index) as? String ?: return null)
        return out
    }
    private fun receive(path: String, data: JSONObject) {
        // Events from any other grant or epoch are dropped silently.
        if (state != State.ACTIVE || !matches(data)) return
        if (!authority.current()) return stop("disconnected")
        if (path == "control.onHostEvent") hostMessage(data.optJSONObject("message") ?: return)
        else if (path == "control.onHeartbeat") { val id = integer(data, "probeId") ?: return
            // A probe is answered only when its id is higher than any seen, and each answer counts
            // as hearing from the peer.
            if (data.opt("kind") == "probe" && id > peerProbe) {
                peerProbe = id; lastPeer = now()
                // A failed reply send ends the session.
                if (relay?.send("control.heartbeat", obj("kind" to "response", "probeId" to id)) != true) stop("disconnected")
            } else if (data.opt("kind") == "response" && id == pendingProbe) { pendingProbe = -1; lastPeer = now() }
        }
    }
    // Also called from `send`, so a timeout is caught before input is sent.
    fun tick() {
        if (state == State.IDLE || state == State.ENDED) return
        if (!authority.current()) return stop("disconnected")
        // The same deadline gives "timeout" while requesting and "expired" after a grant.
        if (now() >= deadline) return stop(if (state == State.REQUESTING) "timeout" else "expired")
        if (state == State.ACTIVE) {
            // E.g. peer last heard at 10000 ms and tick at 15250 ms: the 5250 ms gap exceeds 5000
            // ms, so the session ends.
            if (now() - lastPeer > SILENCE_MS) return stop("disconnected")
            // A new probe replaces any outstanding one; a late reply to the old id no longer
            // matches `pendingProbe`.
            if (now() - lastProbe >= HEARTBEAT_MS) { lastProbe = now(); pendingProbe = ++probe
                if (relay?.send("control.heartbeat", obj("kind" to "probe", "probeId" to probe)) != true) stop("disconnected") }
        }
    }
    // Returns false without sending unless ACTIVE; a failed send also ends the session.
    fun send(events: JSONArray): Boolean {
        tick(); if (state != State.ACTIVE) return false
        val sent = relay?.send("control.input", obj("events" to events)) == true
        if (!sent) stop("disconnected"); return sent
    }
    // Safe to call repeatedly; only the first call has any effect.
    fun stop(reason: String = "viewer", notify: Boolean = true) {
        if (state == State.ENDED) return
        // IDLE sessions never sent a request, so there is nothing to revoke.
        val wasActive = state != State.IDLE
        state = State.ENDED; ticker?.cancel(); relay?.close(); relay = null
        subscriptions.toList().forEach(authority::unsubscribe); subscriptions.clear(); grant = null
        changed(state, reason)
        // Launched before `lifetime.complete()`, because a completing job accepts no new children.
        if (notify && wasActive && authority.canRevoke()) scope.launch { revoke(reason, identity) }
        lifetime.complete()
    }

    /** Best-effort revoke of the grant; failures and timeouts are ignored. */
    private suspend fun revoke(reason: String, grantIdentity: JSONObject?) {
        // Bounded to 5 seconds, and every exception is swallowed by `runCatching`.
        runCatching {
            withTimeout(REVOKE_TIMEOUT_MS) {
            val body = grantIdentity?.let { JSONObject(it.toString()) } ?: JSONObject()
            authority.revoke(body.put("requestId", requestId).put("reason", reason))
        } }
    }
}
