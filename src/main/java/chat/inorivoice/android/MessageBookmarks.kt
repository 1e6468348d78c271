/*
 * Shows the saved-messages dialog, with a search box and a filter on reminder state, and the
 * button that opens it. BookmarksSheet loads rows through m.loadBookmarks each time the collection
 * surface or the reload counter changes, then filters them locally against m.bookmarks.reminders
 * and the query. Every async step checks surface.current() before writing state, so results that
 * arrive for a replaced surface are dropped. Delivered reminders are cleared or snoozed through
 * handleDue, and reminderFor picks which bookmark's reminder sheet is open.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BookmarksSheet(m: InoriModel, close: () -> Unit) {
    // Keyed on account generation and navigation revision, so switching account or navigating
    // resets the query to empty and the filter to "all".
    var query by remember(m.accountGeneration, m.navigationRevision) { mutableStateOf("") }
    var filter by remember(m.accountGeneration, m.navigationRevision) { mutableStateOf("all") }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val bookmarkRevision = m.bookmarks.revision
    // The states below are keyed on surface, which is rebuilt from the bookmark revision, so a
    // bookmark change restarts with empty rows and busy set, and reruns the load effect.
    val surface = rememberMessageCollectionSurface(m, bookmarkRevision)
    var rows by remember(surface) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var busy by remember(surface) { mutableStateOf(true) }
    var failed by remember(surface) { mutableStateOf(false) }
    var actionError by remember(surface) { mutableStateOf("") }
    // Bumped by the header's retry callback to rerun the load for the same surface.
    var reload by remember(surface) { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Zero means no reminder sheet is open, and a positive message id opens it.
    var reminderFor by remember(surface) { mutableIntStateOf(0) }
    // Without reminder support every non-"all" filter would rest on reminders, so the filter falls
    // back to showing everything.
    LaunchedEffect(m.bookmarkRemindersSupported) { if (!m.bookmarkRemindersSupported) filter = "all" }
    LaunchedEffect(bookmarkRevision) {
        // Closes the reminder sheet once its bookmark is no longer saved.
        if (reminderFor !in m.bookmarks.ids) reminderFor = 0
    }
    LaunchedEffect(surface, reload) {
        if (!surface.current()) return@LaunchedEffect
        busy = true
        failed = false
        try {
            val next = m.loadBookmarks()
            if (!surface.current()) return@LaunchedEffect
            rows = next
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            if (!surface.current()) return@LaunchedEffect
            failed = true
        } finally {
            // Only the current surface's busy flag is cleared, because a replaced surface's state
            // is already discarded.
            if (surface.current()) busy = false
        }
    }
    // Rows without a "message" object are dropped. A reminder with delivered true passes "due", an
    // undelivered one passes "scheduled", no reminder passes "saved", and any other filter value
    // keeps the row.
    val filtered = rows.filter { row ->
        val message = row.optJSONObject("message") ?: return@filter false
        val messageId = message.id()
        val reminder = m.bookmarks.reminders[messageId]
        val matchesFilter = when (filter) {
            "scheduled" -> reminder != null && !reminder.delivered
            "due" -> reminder?.delivered == true
            "saved" -> reminder == null
            else -> true
        }
        if (!matchesFilter) return@filter false
        val channel = m.channels.firstOrNull { listing -> listing.id() == message.id("channelId") }
        val channelName = channel?.s("name").orEmpty()
        // The plain content, author name and channel name are joined with spaces and searched
        // case-insensitively for the trimmed query, so " Hello " matches content "hello world".
        if (query.isBlank()) true else listOf(plain(message.s("content")), m.name(message.id("userId")), channelName)
            .joinToString(" ")
            .contains(query.trim(), ignoreCase = true)
    }

    // Clears or snoozes a delivered reminder, but only while the surface and the reminder are unchanged.
    fun handleDue(id: Int, snooze: Boolean) {
        // Taps are ignored while loading, while an update for this id is pending, or when
        // reminders are unsupported.
        if (!surface.current() || busy || m.bookmarks.pending.contains(id) || !m.bookmarkRemindersSupported) return
        val expected = m.bookmarks.reminders[id] ?: return
        if (!expected.delivered) return
        scope.launch {
            // Checked again inside the coroutine, because the reminder may have changed between
            // the tap and the launch.
            if (!surface.current() || m.bookmarks.reminders[id] != expected) return@launch
            actionError = ""
            // Snoozing moves the reminder 3,600,000 ms, one hour, ahead, and null clears it. The
            // lambda reports whether the surface and reminder still match the snapshot taken at
            // the tap.
            val ok = m.setBookmarkReminder(id, if (snooze) System.currentTimeMillis() + 3_600_000L else null) {
                surface.current() && m.bookmarks.reminders[id] == expected
            }
            // The error is shown only for the surface that started the update.
            if (surface.current() && !ok) {
                actionError = m.t("提醒未更新，请重试；已保存消息仍保留。", "Could not update the reminder. Retry; the saved message is kept.")
            }
        }
    }

    FixedSurfaceDialog(onDismissRequest = { surface.dismiss(close) }) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(m.t("已保存消息", "Saved messages"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                IconButton(onClick = { surface.dismiss(close) }) { BookmarksCloseIcon(m) }
            }
            HorizontalDivider()
            LazyColumn(Modifier.fillMaxWidth().weight(1f).then(dismissKeyboardOnMessageScroll()), contentPadding = PaddingValues(16.dp)) {
                item {
                    BookmarksListHeader(m, focus, keyboard, query, filtered, surface, { reload++ }, filter, busy, failed, rows, actionError, { query = it }, { filter = it })
                }
                items(filtered, key = { bookmarkRow -> bookmarkRow.optJSONObject("message")?.id() ?: 0 }) { bookmarkRow ->
                    BookmarkItem(bookmarkRow, m, surface, close, reminderFor, scope, actionError, { reminderFor = it }, { actionError = it }) { id, snooze ->
                        handleDue(id, snooze)
                    }
                }
            }
        }
    }
    // Drawn beside the dialog and only while reminders are supported, and dismissing it resets
    // reminderFor to zero.
    if (reminderFor > 0 && m.bookmarkRemindersSupported) BookmarkReminderSheet(m, reminderFor) { reminderFor = 0 }
}

@Composable
fun BookmarksEntry(m: InoriModel) {
    // Resets to closed on account or navigation change.
    var open by remember(m.accountGeneration, m.navigationRevision) { mutableStateOf(false) }
    if (m.bookmarksSupported) TextButton(onClick = { open = true }) {
        Icon(InoriIcons.pushPin, null)
        Text(m.t("已保存消息", "Saved messages"), Modifier.padding(start = 8.dp))
        // The badge counts delivered reminders and is hidden when none are due.
        val due = m.bookmarks.reminders.values.count { it.delivered }
        if (due > 0) Badge(Modifier.padding(start = 8.dp)) {
            BookmarksCount(m, due)
        }
    }
    if (open && m.bookmarksSupported) BookmarksSheet(m) { open = false }
}
