/*
 * Renders the action buttons for one saved message: an optional reminder button that only records
 * the message id in reminderFor, and a remove button that unbookmarks it in a coroutine. Both are
 * disabled while busy is set or the id is in m.bookmarks.pending. Every action checks
 * surface.current() first, so a stale view does nothing.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun BookmarkActionButtons(
    m: InoriModel,
    message: JSONObject,
    surface: MessageCollectionSurface,
    reminderFor: MutableIntState,
    scope: CoroutineScope,
    actionError: MutableState<String>,
    busy: MutableState<Boolean>
) {
    // The reminder button appears only when the model reports reminder support.
    if (m.bookmarkRemindersSupported) {
        TextButton(
            onClick = { if (surface.current()) reminderFor.intValue = message.id() },
            enabled = !busy.value && message.id() !in m.bookmarks.pending
        ) { Text(m.t("提醒", "Reminder")) }
    }
    TextButton(onClick = {
        if (surface.current()) {
            scope.launch {
                // The surface may have changed while the coroutine was queued.
                if (!surface.current()) return@launch
                // Clearing the old error first means a successful removal leaves no stale message
                // behind.
                actionError.value = ""
                val removed = m.setMessageBookmark(message.id(), false)
                // The error is shown only when removal failed and the same surface is still
                // current, so it never lands on another view.
                if (surface.current() && !removed) {
                    actionError.value =
                        m.t(
                            "未能移除已保存消息，请重试。",
                            "Could not remove saved message. Please try again."
                        )
                }
            }
        }
    }, enabled = !busy.value && message.id() !in m.bookmarks.pending) {
        Text(m.t("移除", "Remove"))
    }
}
