/*
 * Holds the Compose-observable state of one community's event screen: a paged list of events or
 * notifications, one selected event, its interested-user roster, and busy, failure, permission and
 * conflict flags. Reads go through `query` and writes through `mutate`, and each is gated by
 * `valid`. Each read takes a fresh `requestRevision` and keeps its response only if no newer
 * request, view change or write happened meanwhile. Writes are serialized by a mutex and patch
 * `rows` and `selected` in place rather than reloading. `denied` is the shared failure path, and
 * it wipes the state on permission errors.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * `valid` is checked before each request and again before each response is applied, so a `false`
 * result stops both new requests and late responses from changing state.
 */
class CommunityEventsState(
    val communityId : Int,
    private val valid : () -> Boolean = { true },
    private val query : suspend (String, JSONObject) -> Any?,
    private val mutate : suspend (String, JSONObject) -> Any?,
) {
    // Only `write` takes this lock, so writes never overlap, while `load`, `open` and `people` can
    // still run at the same time as a write.
    private val lock = Mutex()
    // The code handles three view values: "notifications" switches endpoint and row shape, "past"
    // changes filtering and sort order, and any other view is treated like "upcoming".
    var view by mutableStateOf("upcoming")
        private set
    var rows by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    // Holds the next-page cursor; null means there are no more pages, and `load(more = true)` then
    // returns false without a request.
    var cursor by mutableStateOf<Any?>(null)
        private set
    var channels by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var canCreateExternal by mutableStateOf(false)
        private set
    var selected by mutableStateOf<JSONObject?>(null)
        private set
    var roster by mutableStateOf<List<Int>>(emptyList())
        private set
    var rosterCursor by mutableStateOf<Int?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var loaded by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var forbidden by mutableStateOf(false)
        private set
    var conflict by mutableStateOf(false)
        private set
    var unreadCount by mutableIntStateOf(0)
        private set

    // Bumped to invalidate responses of requests that were started earlier.
    private var mutationRevision = 0L
    // `requestRevision` is also bumped by view and selection resets. `mutationRevision` is bumped
    // before and after each write, so list and detail reads that overlap a write drop their
    // response.
    private var requestRevision = 0L
    val canCreate get() = canCreateExternal || channels.any { it.optBoolean("canCreate") }
    // This is false when nothing is selected, and also for completed or canceled events even if
    // the user can manage them.
    val editable get() = selected?.let {
        it.optBoolean("canManage") && s(it, "status") in setOf("scheduled", "active")
    } == true

    // An event is ignored unless it has a positive id and belongs to this community; the revision
    // is not bumped, so a later `open` of the same event keeps whichever copy has the higher
    // revision.
    internal fun acceptAuthorizedEvent(event : JSONObject) {
        if (!valid() || !id(event).let { it > 0 && id(event, "communityId") == communityId }) {
            return
        }
        selected = event
    }

    // Bumping the revision makes an in-flight `load` for the old view discard its response instead
    // of mixing it into the new view.
    fun changeView(next : String) {
        view = next
        rows = emptyList()
        cursor = null
        selected = null
        loaded = false
        requestRevision += 1
    }

    fun clearSelection() {
        selected = null
        roster = emptyList()
        rosterCursor = null
        rosterEvent = 0
        conflict = false
        requestRevision += 1
    }

    // Sets `busy` directly, because the revision bump stops the running request's `finally` from
    // clearing it; `view`, `failed` and `forbidden` are left as they were.
    fun forget() {
        rows = emptyList()
        selected = null
        roster = emptyList()
        rosterEvent = 0
        cursor = null
        channels = emptyList()
        canCreateExternal = false
        loaded = false
        unreadCount = 0
        busy = false
        requestRevision += 1
    }

    private fun denied(e: Exception) {
        failed = true
        // Every failure sets `failed`, but only these three codes wipe the cached data and set
        // `forbidden`; other errors keep the current rows.
        if (e is RpcFailure && e.code in setOf("NOT_FOUND", "FORBIDDEN", "UNAUTHORIZED")) {
            forget()
            forbidden = true
        }
    }

    suspend fun load(more: Boolean = false): Boolean {
        if (!valid() || more && cursor == null) return false
        val revision = requestRevision + 1
        requestRevision = revision
        // View and cursor are taken at the start, so the request and the applied result both use
        // the same view even if it changes during the call.
        val viewAtStart = view
        val cursorAtStart = cursor
        val mutationAtStart = mutationRevision
        busy = true
        failed = false
        return try {
            val payload = obj("communityId" to communityId, "limit" to 30)
            if (more) payload.put("cursor", cursorAtStart)
            // The notifications endpoint gets no `view` field.
            if (viewAtStart != "notifications") payload.put("view", viewAtStart)
            val result = jo(query(
                if (viewAtStart == "notifications") "communityEvents.notifications" else "communityEvents.list",
                payload,
            ))
            if (!valid() || revision != requestRevision || mutationAtStart != mutationRevision) return false
            val incoming = rows(result, "items")
            // A first-page load replaces `rows`, and `more` appends to them.
            val existing = if (more) rows else emptyList()
            // Notifications are deduplicated by the event they point to.
            val seen = HashSet<Int?>()
            // `seen.add` returns false for a repeated key, so the first copy wins: existing ids
            // [1, 2] plus incoming [2, 3] give [1, 2, 3]; rows with a null key collapse to the
            // first one.
            rows = (existing + incoming).filter { row ->
                val key = if (viewAtStart == "notifications") {
                    row.optJSONObject("event")?.let(::id)
                } else id(row)
                seen.add(key)
            }
            // A JSON null `nextCursor` is stored as null, which ends paging.
            cursor = result.opt("nextCursor")?.takeUnless { it == JSONObject.NULL }
            // A missing or negative count becomes 0.
            if (viewAtStart == "notifications") unreadCount = result.optInt("unreadCount").coerceAtLeast(0)
            // Notification pages carry no channel data, so the previous channels and create
            // permission stay in place.
            if (viewAtStart != "notifications") {
                channels = rows(result, "voiceChannels")
                canCreateExternal = result.optBoolean("canCreateExternal")
            }
            loaded = true
            forbidden = false
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (valid() && revision == requestRevision) denied(e)
            false
        } finally {
            // Only the newest request clears `busy`; a newer request that superseded this one now
            // owns the flag.
            if (revision == requestRevision) busy = false
        }
    }

    suspend fun open(id: Int): Boolean {
        if (!valid()) return false
        val revision = requestRevision + 1
        requestRevision = revision
        val mutationAtStart = mutationRevision
        busy = true
        failed = false
        // The roster belongs to the previous selection, so it is cleared before fetching another
        // event; a refresh of the same event keeps it.
        if (selected?.let(::id) != id) {
            roster = emptyList()
            rosterCursor = null
            rosterEvent = 0
        }
        return try {
            val next = jo(query("communityEvents.get", obj("eventId" to id)))
            if (!valid() || revision != requestRevision || mutationAtStart != mutationRevision) return false
            // A copy of the same event with a newer revision is kept.
            selected = selected?.takeIf { id(it) == id(next) }
                ?.let { if (id(it, "revision") > id(next, "revision")) it else next }
                ?: next
            forbidden = false
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (valid() && revision == requestRevision) denied(e)
            false
        } finally {
            if (revision == requestRevision) busy = false
        }
    }

    // Does nothing when no event is selected; the result of `open` is dropped.
    suspend fun refreshSelected() {
        selected?.let { open(id(it)) }
    }

    suspend fun people(more: Boolean = false): Boolean {
        val event = selected ?: return false
        val eventId = id(event)
        if (!valid() || more && rosterCursor == null) return false
        val revision = requestRevision + 1
        requestRevision = revision
        busy = true
        failed = false
        return try {
            val result = jo(query(
                "communityEvents.interested",
                obj("eventId" to eventId, "limit" to 50).also {
                    if (more) it.put("cursor", rosterCursor)
                },
            ))
            // Instead of checking the write counter, this checks that the same event is still
            // selected, because the roster is tied to that event.
            if (!valid() || revision != requestRevision || selected?.let(::id) != eventId) return false
            val users = result.optJSONArray("userIds")
            roster = ((if (more) roster else emptyList()) +
                (0 until (users?.length() ?: 0)).map { users!!.getInt(it) }).distinct()
            // A missing or zero `nextCursor` becomes null and ends roster paging.
            rosterCursor = result.optInt("nextCursor").takeIf { it > 0 }
            rosterEvent = eventId
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (valid() && revision == requestRevision) denied(e)
            false
        } finally {
            if (revision == requestRevision) busy = false
        }
    }

    suspend fun write(action: String, input: JSONObject): Boolean {
        lock.withLock {
            if (!valid()) return false
            busy = true
            failed = false
            conflict = false
            requestRevision += 1
            // The bump before the call discards reads already in flight, and the second bump after
            // success discards reads that started while the mutation was pending.
            mutationRevision += 1
            return try {
                val result = jo(mutate("communityEvents.$action", input))
                if (!valid()) return false
                val notificationRead = action == "readNotification"
                // A read acknowledgement must echo the same positive event id; otherwise the
                // exception goes to the catch below and only sets `failed`, because it is not an
                // `RpcFailure`.
                check(
                    !notificationRead ||
                        id(input, "eventId") > 0 && id(result, "eventId") == id(input, "eventId")
                ) { "Invalid event notification acknowledgement" }
                mutationRevision += 1
                if (action == "delete") {
                    // Both plain event rows and notification rows that point to the deleted event
                    // are removed.
                    rows = rows.filterNot {
                        id(it) == id(input, "eventId") ||
                            it.optJSONObject("event")?.let(::id) == id(input, "eventId")
                    }
                    selected = null
                } else if (notificationRead) {
                    // The count drops only when a matching row still has `readAt` of 0 or missing;
                    // for example, 3 unread becomes 2, and a repeated read of the same event finds
                    // `readAt` set and leaves it at 2.
                    if (rows.any {
                            val item = it.optJSONObject("event")
                            item?.let(::id) == id(input, "eventId") && it.optLong("readAt") == 0L
                        }) unreadCount = (unreadCount - 1).coerceAtLeast(0)
                    rows = rows.map {
                        val event = it.optJSONObject("event")
                        if (event != null && id(event) == id(input, "eventId")) {
                            // The row is copied through its string form, so the object already in
                            // the old list is not changed and the new list holds a distinct
                            // instance.
                            JSONObject(it.toString()).put("readAt", System.currentTimeMillis())
                        } else it
                    }
                } else {
                    check(id(result) > 0 && id(result, "communityId") == communityId) {
                        "Invalid event result"
                    }
                    selected = result
                    // Plain rows for this event are replaced outright, and notification rows get a
                    // copy with the new `event` embedded.
                    rows = rows.map {
                        if (id(it) == id(result)) result
                        else it.optJSONObject("event")?.takeIf { event -> id(event) == id(result) }
                            ?.let { _ -> JSONObject(it.toString()).put("event", result) } ?: it
                    }
                    if (view != "notifications") {
                        // Re-place the event only when its status still fits the current view.
                        val belongs = s(result, "status") in
                            if (view == "past") setOf("completed", "canceled") else setOf("scheduled", "active")
                        rows = rows.filter { id(it) != id(result) }
                        if (belongs) {
                            rows = (rows + listOf(result))
                                .sortedWith(if (view == "past") {
                                    compareByDescending<JSONObject> { it.optLong("startsAt") }
                                        .thenByDescending(::id)
                                } else {
                                    compareBy<JSONObject> { it.optLong("startsAt") }
                                        .thenBy(::id)
                                })
                        }
                    }
                }
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (valid()) {
                    denied(e)
                    // On a conflict the current server copy is fetched into `selected` so the user
                    // sees what changed; `failed` is already set by `denied`.
                    if (e is RpcFailure && e.code == "CONFLICT") {
                        conflict = true
                        runCatching {
                            jo(query("communityEvents.get", obj("eventId" to id(input, "eventId"))))
                        }.onSuccess {
                            if (valid()) selected = it
                        }.onFailure {
                            if (it is CancellationException) throw it
                            // A failed re-fetch goes through `denied` too, so a permission error
                            // here still wipes the state.
                            if (it is Exception) denied(it)
                        }
                    }
                }
                false
            } finally {
                // Unlike reads, a write clears `busy` without a revision check, because it bumped
                // `requestRevision` itself and no read that began earlier will clear the flag.
                busy = false
            }
        }
    }

    // Clears only the conflict and failure flags; `selected` keeps the copy fetched after the
    // conflict.
    fun acknowledgeConflict() {
        conflict = false
        failed = false
    }

    // The state's own coroutines (refresh, load more, a save run again after a review); close
    // cancels them and forgets the data.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var refreshing by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    // Set when the editor's save finished; the editor closes once it sees it.
    var done by mutableStateOf(false)
    // Gives a draft whose start has passed or falls into a clock gap a new start.
    var refreshDraft: ((EventDraft) -> Unit)? = { it.restart() }
    // The editor's last save, run again by saveChangesFromReview.
    internal var retrySave: (suspend () -> Unit)? = null
    // The event whose interested roster `roster` holds, 0 for none.
    private var rosterEvent by mutableIntStateOf(0)
    val peopleEvent: JSONObject? get() = selected?.takeIf { rosterEvent != 0 && id(it) == rosterEvent }

    fun close() {
        scope.coroutineContext.cancelChildren()
        forget()
    }

    fun back() = clearSelection()

    // Reloads the list and the open event; the job ends when both are done.
    fun refresh(): Job = scope.launch {
        refreshing = true
        try {
            load()
            selected?.let { open(id(it)) }
        } finally {
            refreshing = false
        }
    }

    fun loadMore() {
        if (loadingMore || cursor == null) return
        loadingMore = true
        scope.launch { try { load(more = true) } finally { loadingMore = false } }
    }

    suspend fun markRead(eventId: Int): Boolean = write("readNotification", obj("eventId" to eventId))

    // "delete" deletes the event; any other action is the status it moves to.
    suspend fun updateStatus(eventId: Int, action: String, revision: Int): Boolean = write(
        if (action == "delete") "delete" else "setStatus",
        obj("eventId" to eventId, "expectedRevision" to revision).also { if (action != "delete") it.put("status", action) },
    )

    fun saveChangesFromReview() {
        retrySave?.let { scope.launch { it() } }
    }
}
