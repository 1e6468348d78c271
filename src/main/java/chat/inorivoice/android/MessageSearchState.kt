/*
 * Holds Compose state for a message and file search whose query, scope and kind can change while a
 * fetch is in flight. Every setter that changes the input clears results and bumps generation, and
 * each search also takes a new generation, so a response is applied only if no change or newer
 * search came after it. Pages are chained through cursor and fileCursor, and each search(more =
 * true) appends to the lists it already holds.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class MessageSearchState(
    val channelId: Int,
    private val fetch: suspend (JSONObject) -> JSONObject
) {
    // Bumped on every change so that responses to older searches are ignored.
    private var generation = 0
    var query by mutableStateOf(""); private set
    var currentChannel by mutableStateOf(channelId > 0); private set
    var kind by mutableStateOf(SearchResultKind.ALL); private set
    var results by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var cursor by mutableStateOf<JSONObject?>(null); private set
    var fileResults by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var fileCursor by mutableStateOf<JSONObject?>(null); private set
    var busy by mutableStateOf(false); private set
    var completed by mutableStateOf(false); private set
    var failed by mutableStateOf(false); private set
    var unavailable by mutableStateOf(false); private set
    val hasMore: Boolean get() = cursor != null || fileCursor != null

    /**
     * File rows are keyed by message id and file id together, so one message with two files keeps
     * both rows after distinctBy.
     */
    private fun fileKey(row: JSONObject) = row.id("messageId") to (row.optJSONObject("file")?.id() ?: 0)

    val canSearch: Boolean
        get() = (query.trim().length in 2..200) && !busy

    private fun invalidate() {
        generation += 1
        results = emptyList()
        cursor = null
        fileResults = emptyList()
        fileCursor = null
        busy = false
        completed = false
        failed = false
        unavailable = false
    }

    fun forget() {
        query = ""
        invalidate()
    }

    /**
     * The returned check stays true only while no invalidation or newer search has run and the
     * same row object, compared by identity, is still listed.
     */
    fun captureFileResult(row: JSONObject): () -> Boolean {
        val captured = generation
        return { generation == captured && fileResults.any { it === row } }
    }

    fun edit(value: String) {
        if (query == value) return
        query = value.take(200)
        invalidate()
    }

    fun scope(value: Boolean) {
        if (currentChannel == value) return
        currentChannel = value
        invalidate()
    }

    fun selectKind(value: SearchResultKind) {
        if (kind == value) return
        kind = value
        invalidate()
    }

    suspend fun search(more: Boolean = false) {
        // Because invalidate resets busy, a new search can start while an older one is pending,
        // and the older reply is then discarded.
        if (!canSearch || (more && !hasMore)) return
        val token = generation + 1
        generation = token
        // When loading more, a list whose cursor is null is left out: with kind ALL, cursor null
        // and fileCursor set, only files are requested and the message results stay as they are.
        val includeMessages = kind != SearchResultKind.FILES && (!more || cursor != null)
        val includeFiles = kind != SearchResultKind.MESSAGES && (!more || fileCursor != null)
        val params = obj("query" to query.trim(), "includeMessages" to includeMessages, "includeFiles" to includeFiles)
        if (currentChannel && channelId > 0) params.put("channelId", channelId)
        if (more) {
            cursor?.let { params.put("cursor", it) }
            fileCursor?.let { params.put("fileCursor", it) }
        }
        busy = true
        failed = false
        unavailable = false
        try {
            val value = fetch(params)
            if (token != generation) return
            if (includeMessages) {
                // Following pages are appended to the kept rows, and distinctBy on the message id
                // keeps the first copy if a page overlaps the one before it.
                val message = (if (more) results else emptyList()) + rows(value, "messages")
                results = message.distinctBy { it.id() }
                cursor = value.optJSONObject("nextCursor")
            }
            if (includeFiles) {
                // File rows without a positive message, channel and file id are dropped.
                val files = rows(value, "files").filter { it.id("messageId") > 0 && it.id("channelId") > 0 && (it.optJSONObject("file")?.id() ?: 0) > 0 }
                fileResults = ((if (more) fileResults else emptyList()) + files).distinctBy(::fileKey)
                fileCursor = value.optJSONObject("nextFileCursor")
            }
            completed = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (token != generation) return
            failed = true
            // These error codes clear every result and cursor and set unavailable, whereas other
            // errors keep the rows already loaded.
            if (error is RpcFailure && error.code in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND")) {
                results = emptyList()
                cursor = null
                fileResults = emptyList()
                fileCursor = null
                completed = false
                unavailable = true
            }
        } finally {
            // Only the latest search clears busy, so a stale finish cannot end the busy state of a
            // newer search.
            if (token == generation) busy = false
        }
    }
}
