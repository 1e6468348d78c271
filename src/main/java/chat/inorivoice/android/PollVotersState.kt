/*
 * Holds Compose-observable state for the paged list of user ids who voted for one poll option,
 * fetched through the injected query as "polls.voters" requests. load() fetches the first page;
 * load(true) appends older pages using the stored cursor.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

class PollVotersState(
    private val messageId: Int,
    private val optionId: Int,
    private val valid: () -> Boolean = { true },
    private val query: suspend (String, JSONObject) -> Any?,
) {
    var users by mutableStateOf<List<Int>>(emptyList())
        private set
    var cursor by mutableStateOf<Int?>(null)
        private set
    var loaded by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var forbidden by mutableStateOf(false)
        private set

    suspend fun load(older: Boolean = false): Boolean {
        // Refuses overlapping loads and older paging with no cursor left, returning false without
        // touching state.
        if (busy || !valid() || (older && cursor == null)) return false
        busy = true
        failed = false
        try {
            val request = obj(
                "messageId" to messageId,
                "optionId" to optionId,
                "limit" to 50,
            )
            if (older) request.put("cursor", cursor)
            val response = jo(query("polls.voters", request))
            // Rechecks valid() after the await so a result arriving too late is dropped.
            if (!valid()) return false
            val values = response.optJSONArray("userIds")
            val incoming = (0 until (values?.length() ?: 0)).map { values!!.optInt(it) }
            // A fresh load replaces the list; an older page appends, and distinct keeps each id's
            // first position, so [3,5] plus [5,7] gives [3,5,7].
            users = ((if (older) users else emptyList()) + incoming).distinct()
            cursor = if (response.isNull("nextCursor"))
                // A missing, null, zero or negative nextCursor ends paging.
                null else response.optInt("nextCursor").takeIf { it > 0 }
            loaded = true
            forbidden = false
            return true
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than recorded as a failure.
            throw error
        } catch (error: Exception) {
            if (valid()) {
                failed = true
                // Access errors clear the list and set forbidden; other errors keep loaded data.
                if ((error as? RpcFailure)?.code in setOf("FORBIDDEN","NOT_FOUND","UNAUTHORIZED")) {
                    users = emptyList()
                    cursor = null
                    loaded = false
                    forbidden = true
                }
            }
            return false
        } finally {
            busy = false
        }
    }
}
