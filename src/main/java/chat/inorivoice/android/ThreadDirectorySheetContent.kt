/*
 * Renders a scrollable list of threads followed by a full-width close button. A header comes
 * first, then one clickable row per entry in state.rows, then a load-more button while
 * state.cursor is set. Picking a row hands off to ThreadPickAction with the current filter and mode.
 * Loading more launches loadThreads in the given scope, and closing goes through surface.dismiss.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun ColumnScope.ThreadDirectorySheetContent(
    m: InoriModel,
    create: () -> Unit,
    choosingForward: Boolean,
    channelId: Int,
    surface: MessageCollectionSurface,
    state: ThreadDirectoryState,
    scope: CoroutineScope,
    choose: ((JSONObject) -> Unit)?,
    close: () -> Unit,
) {
    // The list is capped at 620dp, and weight(1f, fill = false) lets it shrink to its content so
    // the close button below stays in view.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 620.dp).weight(1f, fill = false),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            ThreadDirectoryItemContent(m, create, choosingForward, channelId, surface, state, scope)
        }
        // Rows are keyed by the message id, or by their position when the row has no message
        // object; such rows then render nothing.
        items(
            state.rows,
            key = { row -> row.optJSONObject("message")?.id() ?: "empty-${state.rows.indexOf(row)}" },
        ) { row ->
            val message = row.optJSONObject("message") ?: return@items
            // optBoolean defaults to false, so while choosing a forward target a row without
            // canReply is locked as well as one where it is false.
            val sendLocked = choosingForward && !row.optBoolean("canReply")
            // This is true only when a state object exists and its archived flag is true.
            val archived = row.optJSONObject("state")?.optBoolean("archived") == true
            val filter = state.filter
            val activateLabel = if (choosingForward) {
                m.t("选择讨论串", "Choose thread")
            } else {
                m.t("打开讨论串", "Open thread")
            }
            // Keying remember on every captured value rebuilds the click lambda whenever any of
            // them changes, so it never acts on a stale filter or mode.
            val selectThread = remember(state, message, filter, choosingForward, surface, choose, m, close) {
                ThreadPickAction(state, filter, choosingForward, surface, message, choose, m, close)
            }
            ListItem(
                headlineContent = { ThreadTitleText(message, m) },
                supportingContent = { ThreadSubtitleText(choosingForward, !sendLocked, m, archived, message) },
                modifier =
                    Modifier.clickable(
                        enabled = !sendLocked,
                        role = Role.Button,
                        onClickLabel = activateLabel,
                        onClick = selectThread,
                    ),
            )
        }
        // A null cursor means no further page, so the load-more item is left out entirely.
        state.cursor?.let {
            item {
                // The page load starts only if surface.current() is true at click time, and the
                // button stays disabled while state.busy is set.
                val loadMore = remember(surface, scope, state) {
                    { if (surface.current()) { scope.launch { loadThreads(surface, state) } } }
                }
                TextButton(
                    enabled = !state.busy,
                    onClick = loadMore,
                ) { Text(m.t("加载更多", "Load more")) }
            }
        }
    }
    // Closing goes through surface.dismiss with close rather than calling close directly.
    val dismiss = remember(surface, close) { { surface.dismiss(close) } }
    TextButton(
        onClick = dismiss,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    ) { Text(m.t("关闭", "Close")) }
}
