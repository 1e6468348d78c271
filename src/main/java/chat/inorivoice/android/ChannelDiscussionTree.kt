/*
 * The channel sidebar's discussion rows: the expand toggle of a channel that can hold threads, and
 * under an expanded channel its listed threads, its private discussions and the retry, load-more
 * or empty row. Every click first checks that the sidebar and its owner are still current.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun canUseSidebar(active: Boolean, owner: MessageCollectionSurface, sidebar: ChannelDiscussionSidebar): Boolean =
    active && owner.current() && sidebar.current()

/** Shows or hides a channel's discussions; a newly shown thread directory starts loading. */
@Composable
internal fun ChannelDiscussionToggle(
    m: InoriModel, ch: JSONObject, active: Boolean, owner: MessageCollectionSurface,
    sidebar: ChannelDiscussionSidebar, discussionScope: CoroutineScope,
) {
    if (m.discussionParent(ch.id()) == null) return
    if (!m.threadDirectorySupported && sidebar.privateChildren()[ch.id()].isNullOrEmpty()) return
    TextButton({
        if (canUseSidebar(active, owner, sidebar)) sidebar.toggle(ch.id())?.let { state -> discussionScope.launch { state.load() } }
    }) {
        Text(if (sidebar.isExpanded(ch.id())) m.t("收起讨论", "Hide discussions") else m.t("展开讨论", "Show discussions"))
    }
}

internal fun LazyListScope.channelDiscussionTree(
    m: InoriModel, ch: JSONObject, active: Boolean, owner: MessageCollectionSurface,
    sidebar: ChannelDiscussionSidebar, discussionScope: CoroutineScope,
) {
    val parent = ch.id()
    if (!sidebar.isExpanded(parent)) return
    val state = sidebar.directory(parent)
    if (state != null) {
        val threads = state.rows.mapNotNull { it.optJSONObject("message") }
        items(threads, key = { "thread:$parent:${it.id()}" }) { message ->
            TextButton({ if (canUseSidebar(active, owner, sidebar)) sidebar.openPublic(parent, message.id()) }, Modifier.padding(start = 20.dp)) {
                ThreadTitleText(message, m)
            }
        }
        when {
            state.failed -> item("threads-error:$parent") { with(ChannelListErrorItem(m, active, owner, sidebar, parent, state, discussionScope)) { Content() } }
            state.cursor != null -> item("threads-more:$parent") { with(ChannelListLoadMoreItem(active, owner, sidebar, parent, state, discussionScope, m)) { Content() } }
            !state.busy && threads.isEmpty() -> item("threads-empty:$parent") { with(ChannelThreadsEmptyItem(ch, m)) { Content() } }
        }
    }
    items(sidebar.privateChildren()[parent].orEmpty(), key = { "private:${it.id()}" }) { child ->
        TextButton({ if (canUseSidebar(active, owner, sidebar)) sidebar.openPrivate(parent, child.id()) }, Modifier.padding(start = 20.dp)) {
            Text(m.t("私密 · ", "Private · ") + child.s("name"))
        }
    }
}
