/*
 * Holds Compose-observable bookmark state for messages: bookmarked ids, reminders keyed by message
 * id, a pending id list and a revision counter. Server data comes in through apply, loaded and
 * loadedReminders, while deleted, changed and invalidateAccess bump revision on local changes. A
 * caller captures revision before a request and passes it back as expectedRevision, so a result
 * that arrives after a later local change is dropped. For example, if a request starts at revision
 * 3 and a delete moves revision to 4, apply(data, 3) returns without touching state.
 */
package chat.inorivoice.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class MessageBookmarkState {
    var ids by mutableStateOf(emptySet<Int>())
        private set
    var reminders by mutableStateOf(emptyMap<Int, BookmarkReminder>())
        private set
    var revision by mutableLongStateOf(0L)
        private set
    val pending = mutableStateListOf<Int>()

    fun apply(data: JSONObject, expectedRevision: Long? = null) {
        // A payload without bookmarkMessageIds leaves all state untouched, revision included.
        val messageIds = data.optJSONArray("bookmarkMessageIds") ?: return
        // Drop responses that were requested before a later local change
        if (expectedRevision != null && expectedRevision != revision) return
        // Missing or non-numeric entries become 0 under optInt, so the positive filter drops them,
        // and the set collapses duplicates.
        ids = (0 until messageIds.length()).map { messageIds.optInt(it) }.filter { it > 0 }.toSet()
        val items = data.optJSONArray("bookmarkReminders")?.rows()
        if (items == null) {
            // Without a reminders array, existing reminders are kept only for ids that are still
            // bookmarked.
            reminders = reminders.filterKeys { it in ids }
            revision++
            return
        }
        reminders = items.mapNotNull { item ->
            val id = item.id("messageId")
            val remindAt = item.optLong("remindAt")
            // A reminder is skipped when its id is not in the new set or when remindAt is missing
            // or not positive.
            if (id !in ids || remindAt <= 0) return@mapNotNull null
            id to BookmarkReminder(remindAt, if (item.isNull("remindedAt")) null else item.optLong("remindedAt"))
        }.toMap()
        revision++
    }

    fun deleted(id: Int) {
        ids = ids - id
        reminders = reminders - id
        revision++
    }

    fun changed() {
        revision++
    }

    fun loaded(visibleIds: Set<Int>, expectedRevision: Long) {
        // Merges into the current ids instead of replacing them, and does not advance revision.
        if (expectedRevision == revision) ids = ids + visibleIds
    }

    fun loadedReminders(rows: List<JSONObject>, expectedRevision: Long) {
        if (expectedRevision != revision) return
        reminders = rows.mapNotNull { row ->
            val message = row.optJSONObject("message")
            val id = message?.id() ?: 0
            val remindAt = row.optLong("remindAt")
            // Rows without a message object give id 0 and are skipped along with those lacking a
            // positive remindAt.
            if (id <= 0 || remindAt <= 0) return@mapNotNull null
            id to BookmarkReminder(remindAt, if (row.isNull("remindedAt")) null else row.optLong("remindedAt"))
        }.toMap()
    }

    /**
     * Empties ids and reminders but keeps pending; clear also empties pending.
     */
    fun invalidateAccess() {
        ids = emptySet()
        reminders = emptyMap()
        revision++
    }

    fun clear() {
        invalidateAccess()
        pending.clear()
    }
}
