/*
 * Keeps Compose-observable state for a notifications inbox and runs three network flows: loading
 * pages, marking rows read, and opening a row's message. Every public action first checks
 * surface.current(), and most refuse while busy. So at most one load, read or open runs at a time;
 * each runs on scope and clears busy in finally. Removals and read events that arrive during a
 * load go into the pending collections, so the load's result is filtered and stamped with them
 * before it replaces rows. Filter and search never change rows; they apply only through
 * visibleRows.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MessageInboxState(
    private val m: InoriModel,
    private val surface: MessageCollectionSurface,
    private val scope: CoroutineScope,
    private val beforeRefresh: suspend () -> Unit,
) {
    var rows by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    /**
     * Set from the response's nextCursor after each successful load; a value of 0 or less blocks
     * loading older rows.
     */
    var cursor by mutableIntStateOf(0)
        private set
    var busy by mutableStateOf(false)
        private set
    var loaded by mutableStateOf(false)
        private set
    var loadFailed by mutableStateOf(false)
        private set
    var failedOlder by mutableStateOf(false)
        private set
    /**
     * Id of the row whose open failed or was unavailable, with 0 meaning no failure; load,
     * markRead and open reset it.
     */
    var openFailure by mutableIntStateOf(0)
        private set
    var unavailable by mutableStateOf(false)
        private set
    var readFailed by mutableStateOf(false)
        private set
    var filter by mutableStateOf(InboxFilter.ALL)
        private set
    var search by mutableStateOf("")
        private set

    // Read updates and removals that arrive while a load is in flight, applied to its result.
    private var pendingReads: MutableMap<Int, Long>? = null

    /**
     * A pair with a null message stands for a whole channel; a non-null message stands for that
     * one message in the channel.
     */
    private var pendingRemovals: MutableSet<Pair<Int, Int?>>? = null

    /**
     * Filters rows at once and, during a load, records the pair so that load's incoming rows skip
     * it too. Example: removeSource(5) drops every row whose channelId is 5.
     */
    fun removeSource(channel: Int, message: Int? = null) {
        if (!current()) return
        pendingRemovals?.add(channel to message)
        rows = rows.filterNot { it.id("channelId") == channel && (message == null || it.id("messageId") == message) }
    }

    /**
     * Ignores events without a positive readAt or without positive ids. Rows that already have a
     * readAt keep it, because withReadAt only fills a null one.
     */
    fun applyReadUpdate(event: JSONObject) {
        if (!current()) return
        val at = event.optLong("readAt")
        val arr = event.optJSONArray("ids") ?: return
        if (at <= 0) return
        val updated = (0 until arr.length()).mapNotNull { arr.optInt(it).takeIf { value -> value > 0 } }.toSet()
        if (updated.isEmpty()) return
        pendingReads?.let { reads -> updated.forEach { reads[it] = at } }
        rows = rows.map { if (it.id() in updated) it.withReadAt(at) else it }
    }

    /**
     * Builds a new object from the JSON text instead of mutating this one, which the previous rows
     * list may still hold.
     */
    private fun JSONObject.withReadAt(at: Long): JSONObject =
        if (isNull("readAt")) JSONObject(toString()).put("readAt", at) else this

    /**
     * A row matches when the filter accepts it and every whitespace-separated search word appears,
     * ignoring case, in the author name, channel name and preview joined with spaces. A blank
     * search yields no words, so every row passes.
     */
    private fun matches(row: JSONObject): Boolean {
        if (!filter.matches(row)) return false
        val channel = m.channels.firstOrNull { it.id() == row.id("channelId") }?.s("name")
        val haystack = listOf(m.name(row.id("authorId")), channel.orEmpty(), row.s("preview")).joinToString(" ")
        return search.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.all { haystack.contains(it, ignoreCase = true) }
    }

    val visibleRows: List<JSONObject> get() = rows.filter(::matches)

    /**
     * The stored text is capped at 200 characters.
     */
    fun search(value: String) {
        if (!current() || busy) return
        search = value.take(200)
    }

    fun selectFilter(value: InboxFilter) {
        if (!current() || busy) return
        filter = value
    }

    fun current(): Boolean = surface.current()

    /**
     * True only when the row's channel or conversation is loaded and its type is not "VOICE".
     */
    fun available(row: JSONObject): Boolean =
        (m.channels + m.conversations).any { it.id() == row.id("channelId") && it.s("type") != "VOICE" }

    /**
     * An older load asks for the page before the current cursor and appends it. A fresh load
     * awaits beforeRefresh and then replaces rows.
     */
    fun load(older: Boolean = false) {
        if (!current() || busy || (older && cursor <= 0)) return
        val previous = cursor
        busy = true
        loadFailed = false
        openFailure = 0
        readFailed = false
        // Each load gets new collections; pointing the pending fields at them lets removeSource
        // and applyReadUpdate feed this load while it runs.
        val removed = mutableSetOf<Pair<Int, Int?>>()
        val serverReads = mutableMapOf<Int, Long>()
        pendingRemovals = removed
        pendingReads = serverReads
        scope.launch {
            try {
                if (!current()) return@launch
                if (!older) beforeRefresh()
                if (!current()) return@launch
                val response = jo(m.rpc.query("notifications.get", if (older) obj("beforeId" to previous) else obj()))
                if (response.optJSONArray("notifications") == null) error("Missing inbox rows")
                if (!current()) return@launch
                // Keeps the read times already on current rows, so a fresh page does not lose
                // local reads the server has not reported yet.
                val overlaid = rows.mapNotNull { row ->
                    val at = row.optLong("readAt").takeIf { it > 0 } ?: return@mapNotNull null
                    row.id() to at
                }.toMap()
                val previousRows = rows
                val loadedRows = rows(response, "notifications")
                    .filter { row ->
                        val channel = row.id("channelId")
                        m.canViewMessageChannel(channel) &&
                            (channel to null) !in removed &&
                            (channel to row.id("messageId")) !in removed
                    }
                    .map { row ->
                        val at = serverReads[row.id()] ?: overlaid[row.id()]
                        if (at != null) row.withReadAt(at) else row
                    }
                val nextRows =
                    if (older) (previousRows + loadedRows).distinctBy { it.id() } else loadedRows
                rows = nextRows
                cursor = response.optInt("nextCursor")
                loaded = true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current()) {
                    loadFailed = true
                    failedOlder = older
                }
            } finally {
                // Cleared so later events update rows only, not a finished load.
                pendingRemovals = null
                pendingReads = null
                if (current()) busy = false
            }
        }
    }

    fun markRead(expected: JSONObject? = null) {
        if (!current() || busy) return
        // With expected, targets only unread rows that are the same as it; otherwise every unread
        // row passing the current filter and search.
        val ids = rows.filter { it.isNull("readAt") && (expected?.let { row -> same(it, row) } ?: matches(it)) }.map { it.id() }.distinct()
        if (ids.isEmpty()) return
        busy = true
        readFailed = false
        openFailure = 0
        scope.launch {
            try {
                // Sends at most 100 ids per request; 250 ids go as 100, 100 and 50. Each chunk
                // marks its acknowledged ids read before the size check, so a partial
                // acknowledgement still updates those rows and then stops with readFailed.
                ids.chunked(100).forEach { chunk ->
                    if (!current()) return@launch
                    val response = jo(m.rpc.mutate("notifications.read", obj("ids" to JSONArray(chunk))))
                    if (!current()) return@launch
                    val acknowledged = response.optJSONArray("ids")?.let { values ->
                        (0 until values.length()).map { values.optInt(it) }
                    }?.toSet() ?: error("Missing read acknowledgement")
                    val applied = acknowledged.intersect(chunk.toSet())
                    // The local clock supplies readAt here, not the server.
                    val at = System.currentTimeMillis()
                    rows = rows.map { if (it.id() in applied) it.withReadAt(at) else it }
                    if (applied.size != chunk.size) error("Partial read acknowledgement")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (current()) readFailed = true
            } finally {
                if (current()) busy = false
            }
        }
    }

    /**
     * Rows count as the same only when id, messageId, channelId and parentMessageId all agree.
     */
    private fun same(a: JSONObject, b: JSONObject): Boolean = a.id() == b.id() && a.id("messageId") == b.id("messageId") && a.id("channelId") == b.id("channelId") && a.id("parentMessageId") == b.id("parentMessageId")

    /**
     * Checks availability both before and after the read request, because channels can change
     * while the request is awaited.
     */
    fun open(expected: JSONObject) {
        if (!current() || busy) return
        val row = rows.firstOrNull { same(it, expected) } ?: return
        if (!available(row)) {
            openFailure = row.id()
            unavailable = true
            return
        }
        busy = true
        openFailure = 0
        unavailable = false
        scope.launch {
            try {
                // The row may have been removed or reloaded since open was called.
                if (!current() || rows.none { same(it, row) }) return@launch
                if (row.isNull("readAt")) {
                    val response = jo(m.rpc.mutate("notifications.read", obj("ids" to JSONArray(listOf(row.id())))))
                    // Counts as acknowledged only if the returned ids contain this row's id; a
                    // missing array fails.
                    val acknowledged = response.optJSONArray("ids")?.let { values -> (0 until values.length()).any { values.optInt(it) == row.id() } } == true
                    if (!acknowledged) error("Notification read was not acknowledged")
                }
                if (!current() || rows.none { same(it, row) }) return@launch
                rows = rows.map { if (same(it, row)) it.withReadAt(System.currentTimeMillis()) else it }
                if (!available(row)) {
                    openFailure = row.id(); unavailable = true; return@launch
                }
                // Drops the matching entries from m.notifications, switches to the home tab and
                // opens the message in its channel and thread.
                m.notifications = m.notifications.filterNot { it.id() == row.id("messageId") }
                m.tab = "home"
                m.openSearchResult(
                    obj(
                        "id" to row.id("messageId"),
                        "channelId" to row.id("channelId"),
                        "parentMessageId" to row.optInt("parentMessageId"),
                    )
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failed request sets unavailable to false, which tells it apart from a row
                // whose channel is unavailable.
                if (current()) {
                    openFailure = row.id(); unavailable = false
                }
            } finally {
                if (current()) busy = false
            }
        }
    }
}
