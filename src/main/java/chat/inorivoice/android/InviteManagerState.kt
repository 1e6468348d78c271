/*
 * Holds Compose-observable state for one community's invite list and runs its RPC calls one at a
 * time through a shared guard. Every operation goes through perform, which refuses to start while
 * another is busy or once isCurrent reports false, and which records the operation that failed.
 * load must succeed first, because create, setPaused and revoke return false until loaded is true
 * and forbidden is false. Results are written only while isCurrent still holds, so an instance
 * that is no longer current never overwrites state.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class InviteManagerState(
    private val community: Int,
    private val isCurrent: () -> Boolean = { true },
    private val rpc: suspend (String, JSONObject, Boolean) -> Any?,
) {
    // Null means the pause status is unknown, and only a successful setPaused assigns it.
    var paused by mutableStateOf<Boolean?>(null)
        private set
    var rows by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set
    var loaded by mutableStateOf(false)
        private set
    var failedOperation by mutableStateOf<InviteOperation?>(null)
        private set
    val failed: Boolean get() = failedOperation != null
    var forbidden by mutableStateOf(false)
        private set
    var mutating by mutableStateOf(false)
        private set
    // Returns true only when the action finished without throwing and the instance is still
    // current. Cancellation is rethrown so coroutine cancellation propagates, and the finally
    // block clears busy and mutating on every path.
    private suspend fun perform(operation: InviteOperation, action: suspend () -> Unit): Boolean {
        if (busy || !isCurrent()) return false
        busy = true; mutating = operation != InviteOperation.LOAD; failedOperation = null
        return try {
            action()
            isCurrent()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (!isCurrent()) return false
            failedOperation = operation
            // Access-denied style errors drop the cached list and mark the manager as forbidden
            val blocked = error is RpcFailure &&
                error.code in setOf("FORBIDDEN", "NOT_FOUND", "UNAUTHORIZED")
            if (blocked) {
                rows = emptyList()
                loaded = false
                forbidden = true
            }
            false
        } finally {
            busy = false
            mutating = false
        }
    }

    suspend fun load() = perform(InviteOperation.LOAD) {
        val response = rpc("invites.getAll", obj("communityId" to community), false)
        check(response is JSONArray) { "Invalid invite list" }
        val parsed = response.rows()
        // Rejects the whole response if the parsed count differs from the array length, an id is
        // not positive, a code is blank, or ids repeat. A failed check throws, and perform records
        // LOAD as the failed operation.
        check(parsed.size == response.length() && parsed.all {
            id(it) > 0 && s(it, "code").isNotBlank()
        } && parsed.map { id(it) }.distinct().size == parsed.size) {
            "Invalid invite rows"
        }
        if (isCurrent()) {
            rows = parsed
            loaded = true
            forbidden = false
        }
    }

    suspend fun create(
        minutes: Int?,
        maxUses: Int,
        targetChannelId: Int? = null,
        temporary: Boolean? = null,
    ): Boolean {
        if (!loaded || forbidden) return false
        return perform(InviteOperation.CREATE) {
            val body = obj(
                "communityId" to community,
                "maxUses" to maxUses,
                "expiresAt" to minutes?.let { System.currentTimeMillis() + it * 60_000L },
            )
            temporary?.let { body.put("temporary", it) }
            targetChannelId?.let { body.put("targetChannelId", it) }
            val response = jo(rpc("invites.add", body, true))
            check(id(response) > 0 && s(response, "code").isNotBlank()) { "Missing invite" }
            // The new invite goes first, and any existing row with the same id is removed so it is
            // not listed twice.
            if (isCurrent()) rows = listOf(response) + rows.filter { id(it) != id(response) }
        }
    }

    /** Creates an invite living [maxAgeMillis] (null: forever); gives the new row, or null when it failed. */
    suspend fun generate(maxUses: Int, maxAgeMillis: Long?, targetChannelId: Int?): JSONObject? =
        if (create(maxAgeMillis?.let { (it / 60_000L).toInt() }, maxUses, targetChannelId)) rows.firstOrNull() else null

    /** After a failure, reloads the list so the outcome can be checked. */
    suspend fun retry() = load()

    suspend fun setPaused(value: Boolean): Boolean {
        if (!loaded || forbidden) return false
        return perform(InviteOperation.CHANGE_STATUS) {
            val ack = jo(
                rpc("invites.setPaused", obj("communityId" to community, "paused" to value), true),
            )
            check(ack.has("paused") && ack.opt("paused") is Boolean) { "Missing pause acknowledgement" }
            if (isCurrent()) paused = ack.getBoolean("paused")
        }
    }

    suspend fun revoke(id: Int): Boolean {
        // Revoking an id that is not in the cached rows returns false without sending any RPC.
        if (!loaded || forbidden || rows.none { id(it) == id }) return false
        return perform(InviteOperation.REVOKE) {
            rpc("invites.delete", obj("inviteId" to id), true)
            if (isCurrent()) rows = rows.filterNot { id(it) == id }
        }
    }
}
