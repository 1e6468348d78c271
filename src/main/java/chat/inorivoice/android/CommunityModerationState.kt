/*
 * Holds observable moderation data for one community and sends its remote calls through perform,
 * which allows one action at a time. An action reports success only if the valid check still
 * passes afterwards. moderate and unban are refused until load has succeeded. An access-denied
 * error wipes the data and sets forbidden, and only a later successful load clears it.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

class CommunityModerationState(
    val communityId: Int,
    private val valid: () -> Boolean = { true },
    private val rpc: suspend (String, JSONObject, Boolean) -> Any?,
) {
    var roles by mutableStateOf<JSONObject?>(null); private set
    var bans by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var removed by mutableStateOf(setOf<Int>()); private set
    var cursor by mutableStateOf<JSONObject?>(null); private set
    var busy by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    var forbidden by mutableStateOf(false); private set
    var loaded by mutableStateOf(false); private set

    // Runs one action at a time; access-denied failures drop the loaded moderation data.
    private suspend fun perform(action: suspend () -> Unit): Boolean {
        // A second call while one is running returns false at once rather than queuing.
        if (busy || !valid()) return false
        busy = true
        failed = false
        var ok = false
        try {
            action()
            // If valid turns false during the action, its result is reported as a failure.
            ok = valid()
        } catch (source: CancellationException) {
            // Cancellation is rethrown so it is never recorded as failed; finally still resets
            // busy.
            throw source
        } catch (error: Exception) {
            if (valid()) {
                failed = true
                // Only these codes clear the data; other errors just set failed and keep what was
                // shown.
                if (error is RpcFailure && error.code in setOf("FORBIDDEN", "NOT_FOUND", "UNAUTHORIZED")) {
                    roles = null
                    bans = emptyList()
                    cursor = null
                    loaded = false
                    forbidden = true
                }
            }
        } finally {
            busy = false
        }
        return ok
    }

    suspend fun load(older: Boolean = false): Boolean = perform {
        if (!older) {
            val fetched = jo(rpc("communities.roles.list", obj("communityId" to communityId), false))
            if (!valid()) return@perform
            // Losing the permission is raised as FORBIDDEN so perform clears the data.
            if ("MANAGE_USERS" !in strings(fetched.optJSONArray("ownPermissions"))) throw RpcFailure("FORBIDDEN", "Permission changed")
            roles = fetched
        }
        val request = obj("communityId" to communityId, "limit" to MODERATION_PAGE_LIMIT)
        // If there is no next cursor, nothing is fetched and perform returns true with nothing
        // changed.
        if (older) request.put("cursor", cursor ?: return@perform)
        val response = jo(rpc("communities.getBans", request, false))
        if (!valid()) return@perform
        val merged = (if (older) bans else emptyList()) + rows(response, "bans")
        // distinctBy keeps the first row per user, so a repeated user on a new page keeps the
        // earlier row.
        bans = merged.distinctBy { it.id("userId") }
        cursor = response.optJSONObject("nextCursor")
        loaded = true
        forbidden = false
    }

    suspend fun moderate(action: String, target: Int, reason: String, allowed: () -> Boolean): Boolean {
        if (action !in setOf("kick", "ban") || !loaded || forbidden || !allowed()) return false
        return perform {
            val body = obj("communityId" to communityId, "userId" to target)
            // The reason is trimmed, then cut to 500 characters; kick sends none.
            if (action == "ban") body.put("reason", reason.trim().take(MODERATION_REASON_LIMIT))
            rpc("communities.$action", body, true)
            if (valid()) removed = removed + target
        }
    }

    suspend fun unban(target: Int): Boolean {
        // Only users in the currently loaded ban list can be unbanned.
        if (!loaded || forbidden || bans.none { it.id("userId") == target }) return false
        return perform {
            rpc("communities.unban", obj("communityId" to communityId, "userId" to target), true)
            if (valid()) bans = bans.filterNot { it.id("userId") == target }
        }
    }
}

internal const val MODERATION_PAGE_LIMIT = 50

internal const val MODERATION_REASON_LIMIT = 500
