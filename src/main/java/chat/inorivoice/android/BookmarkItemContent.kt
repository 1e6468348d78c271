/*
 * Renders one lazy-list row of bookmarks by index. The nested "message" object feeds a tappable
 * list item that jumps to the source message and a row of bookmark actions. When reminders are
 * supported and delivered, it also adds a reminder actions row and a busy bar. Busy, actionError,
 * reminderFor and the scope are passed to those rows rather than held here.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class BookmarkItemContent(
    private val items: List<Any?>,
    private val m: InoriModel,
    private val surface: MessageCollectionSurface,
    private val close: () -> Unit,
    private val reminderFor: MutableIntState,
    private val scope: CoroutineScope,
    private val actionError: MutableState<String>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            // Unchecked cast: an item that is not a JSONObject throws ClassCastException.
            val bookmark = items[index] as JSONObject
            // optJSONObject yields null when "message" is missing or not an object, so such a
            // bookmark draws nothing at this index.
            val sourceMessage = bookmark.optJSONObject("message") ?: return
            ListItem(
                headlineContent = BookmarkHeadline(sourceMessage, m),
                supportingContent = BookmarkSupporting(m, sourceMessage),
                modifier = Modifier.clickable(
                    role = Role.Button,
                    onClickLabel = m.t("跳转到原消息", "Jump to original message"),
                    onClick = remember(surface, m, sourceMessage, close) {
                        // Remembered on surface, model, message and close, so the jump handler is
                        // rebuilt only when one of them changes.
                        BookmarkJumpAction(surface, m, sourceMessage, close)
                    }
                )
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = BookmarkFlowRowContent(m, sourceMessage, surface, reminderFor, scope, actionError, busy)
            )
            // A missing reminder entry gives null, which is not true, so the row stays hidden, as
            // it does when reminders are unsupported.
            if (m.bookmarkRemindersSupported && m.bookmarks.reminders[sourceMessage.id()]?.delivered == true) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = {
                        BookmarkActionsRow(
                            m,
                            sourceMessage,
                            surface,
                            busy,
                            scope,
                            actionError
                        )(this)
                    }
                )
                // Reads the same pending set that disables the reminder buttons, so the bar shows
                // exactly while they are off for pending work.
                if (m.bookmarks.pending.contains(sourceMessage.id())) {
                    BusyBar(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                }
            }
        }
}
