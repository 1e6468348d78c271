/*
 * One channel's thread directory: the listed rows ({message, state, canReply}), the filter
 * (active, archived or all), the next page's cursor and the busy and failed flags, all Compose
 * state. load() reads the first page, load(true) the next one while a cursor is set; only the
 * newest request's result is kept.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

class ThreadDirectoryState(
    val channelId: Int,
    initialFilter: String,
    private val query: suspend (JSONObject) -> JSONObject,
) {
    var filter by mutableStateOf(initialFilter)
        private set
    var rows by mutableStateOf(emptyList<JSONObject>())
        private set
    var cursor by mutableStateOf<Int?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    private var request = 0

    fun selectFilter(value: String) {
        if (value == filter) return
        filter = value
        rows = emptyList()
        cursor = null
        failed = false
        request++
        busy = false
    }

    suspend fun load(more: Boolean = false) {
        if (more && busy) return
        val mine = ++request
        val after = if (more) cursor else null
        busy = true
        failed = false
        try {
            val params = obj("channelId" to channelId, "filter" to filter, "limit" to 25)
            if (after != null) params.put("cursor", after)
            val body = query(params)
            if (mine != request) return
            val page = body.rows("threads")
            rows = if (after != null) rows + page.filter { row -> rows.none { it.optJSONObject("message")?.id() == row.optJSONObject("message")?.id() } } else page
            cursor = if (body.isNull("nextCursor")) null else body.optInt("nextCursor").takeIf { it > 0 }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (mine == request) failed = true
        } finally {
            if (mine == request) busy = false
        }
    }

    suspend fun retry() = load(true)
}
