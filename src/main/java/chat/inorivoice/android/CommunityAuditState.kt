/*
 * Loads a community's audit entries page by page through the injected query function and holds
 * them in Compose state so readers recompose. A fresh load replaces the rows, while an older load
 * appends the next page using the stored cursor. The valid callback decides both whether a load
 * may start and whether its result is applied.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

class CommunityAuditState(
    private val communityId: Int,
    private val valid: () -> Boolean = { true },
    private val query: suspend (String, JSONObject) -> Any?) {
    var rows by mutableStateOf(emptyList<JSONObject>())
        private set

    var cursor by mutableStateOf<JSONObject?>(null)
        private set

    var busy by mutableStateOf(false)
        private set

    var loaded by mutableStateOf(false)
        private set

    var failed by mutableStateOf(false)
        private set

    var forbidden by mutableStateOf(false)
        private set

    suspend fun load(older: Boolean = false): Boolean {
        // Refuses to start while a load is running, when the context is invalid, or when an older
        // page is asked for but no cursor remains.
        if (busy || !valid() || older && cursor == null) return false
        busy = true; failed = false
        return try {
            val args = obj("communityId" to communityId, "limit" to 50)
            if (older) args.put("cursor", cursor)
            val result = jo(query("communities.getAudit", args))
            if (result.optJSONArray("entries") == null) error("Invalid activity log response")
            // Validity is checked again after the suspend call, so a response that arrives after
            // the context changed is dropped and the call returns false.
            val current = valid()
            if (current) {
                // Example: an older load with rows [1,2] and entries [2,3] gives [1,2,3]; a fresh
                // load discards the existing rows first.
                val merged = (if (older) rows else emptyList()) + rows(result, "entries")
                // Keep only the first entry for each id.
                val seen = HashSet<Int>()
                rows = merged.filter { seen.add(id(it)) }
                cursor = result.optJSONObject("nextCursor")
                loaded = true
                forbidden = false
            }
            current
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (valid()) {
                failed = true
                // Access errors clear all loaded data and set forbidden; any other error keeps the
                // current rows.
                if (error is RpcFailure && error.code in setOf("FORBIDDEN", "NOT_FOUND", "UNAUTHORIZED")) {
                    rows = emptyList(); cursor = null; loaded = false; forbidden = true
                }
            }
            false
        } finally {
            busy = false
        }
    }
}
