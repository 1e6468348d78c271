/*
 * Builds the notification inbox state for one target and emits its list rows. rememberMessageInbox
 * ties a MessageInboxState to a collection surface, drops entries when their message is deleted or
 * channel access is lost, and loads the first page, holding a "notification" RPC subscription when
 * the bootstrap feature flag enables read sync. messageInboxItems reads that state to draw the
 * header controls and one row per visible notification, and sends refresh, search, filter,
 * mark-read, open and load-more actions back to it. Every action is guarded by blocked and by the
 * state's busy and current() flags.
 */
package chat.inorivoice.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

@Composable
fun rememberMessageInbox(
    m: InoriModel,
    target: String,
    afterHide: suspend () -> Unit = {},
): MessageInboxState {
    val surface = rememberMessageCollectionSurface(m, target)
    // Because the state is remembered only by surface, the callback goes through
    // rememberUpdatedState so it always calls the newest afterHide rather than the one captured at
    // creation.
    val before by rememberUpdatedState(afterHide)
    val scope = rememberCoroutineScope()
    val inbox = remember(surface) {
        MessageInboxState(m, surface, scope) { before() }
    }
    DisposableEffect(m, inbox) {
        // Only deletions (a null message) remove a row; edits are ignored here. Both listeners are
        // re-registered whenever m or inbox changes, and onDispose drops the old pair.
        val unsubscribeChanges = m.subscribeMessageChanges { channelId, messageId, message ->
            if (message == null) inbox.removeSource(channelId, messageId)
        }
        val unsubscribeAccess = m.subscribeMessageAccessLost { channelId ->
            inbox.removeSource(channelId)
        }
        onDispose { unsubscribeChanges(); unsubscribeAccess() }
    }
    val sync = m.bootstrap.optJSONObject("features")?.optBoolean("notificationReadSync") == true
    val online = m.connectionOnline
    // Keyed on sync and online, so a reconnect cancels the running block, releasing any held
    // subscription, and starts a new one.
    LaunchedEffect(inbox, sync, online) {
        if (!sync) {
            // Without read sync the inbox loads once and never subscribes, whatever the connection
            // state.
            if (!inbox.loaded) inbox.load()
            return@LaunchedEffect
        }
        if (!online) return@LaunchedEffect
        // The revision captured here lets later checks tell whether the connection was replaced
        // while the subscribe call was suspended.
        val revision = m.rpc.connectionRevision
        // A failed subscription still lets the inbox load; only a successful one is held open.
        val subId: Int? = try {
            withTimeoutOrNull(4_000) {
                m.rpc.subscribe("notification") { data ->
                    // A read elsewhere marks the rows read here; a new notification reloads the list.
                    scope.launch {
                        val event = jo(data)
                        if (event.s("type") == "read") inbox.applyReadUpdate(event) else if (inbox.loaded) inbox.load()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect stops instead of carrying
            // on as a failed subscription.
            throw e
        } catch (e: Exception) {
            null
        }
        try {
            // Loads only if nothing changed during the wait: still current, still online and
            // connected on the same revision, and not already loaded. For example, if a reconnect
            // moved the revision from 3 to 4, this run skips loading.
            if (inbox.current() && m.connectionOnline && m.rpc.connected &&
                m.rpc.connectionRevision == revision && !inbox.loaded
            ) inbox.load()
            // A successful subscription keeps the coroutine suspended here until the effect is
            // cancelled, so the finally block runs only at teardown.
            if (subId != null) awaitCancellation()
        } finally {
            // An id obtained on an earlier revision is not unsubscribed over a newer connection.
            if (subId != null && m.rpc.connectionRevision == revision) m.rpc.unsubscribe(subId)
        }
    }
    return inbox
}

fun LazyListScope.messageInboxItems(
    m: InoriModel,
    state: MessageInboxState,
    emptyLabel: String,
    showEmpty: Boolean = true,
    showRefresh: Boolean = true,
    blocked: Boolean = false,
) {
    // Read once so the mark-read check and the count text use the same filtered list.
    val inboxRows = state.visibleRows
    item {
        Text(m.t("消息通知", "Message inbox"), Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
        if (showRefresh) {
            TextButton({ if (!blocked) state.load() }, enabled = !state.busy && !blocked) {
                Text(m.t("刷新", "Refresh"))
            }
        }
        // Enabled only if some visible row has a null readAt. With three visible rows and one
        // unread, it is enabled; with all three read, it is not.
        TextButton({ if (!blocked) state.markRead() }, enabled = !blocked && !state.busy && inboxRows.any { it.isNull("readAt") } && state.current()) {
            Text(m.t("全部已读", "Mark visible read"))
        }
        val focusManager = LocalFocusManager.current
        OutlinedTextField(
            value = state.search,
            onValueChange = { if (!blocked) state.search(it) },
            enabled = !blocked && !state.busy && state.current(),
            label = { Text(m.t("搜索已加载消息", "Search loaded notifications")) },
            trailingIcon = {
                IconButton({ if (!blocked) state.search("") }, enabled = state.search.isNotEmpty() && !blocked) {
                    Icon(Icons.Default.Clear, null)
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            InboxFilter.entries.forEach { filter ->
                FilterChip(selected = state.filter == filter, onClick = { if (!blocked) state.selectFilter(filter) }, enabled = !blocked, label = { Text(m.inboxFilterLabel(filter)) })
            }
        }
        // Compares filtered with loaded counts. With 20 loaded and a filter leaving 5, this reads
        // "Showing 5 of 20".
        Text(
            m.t("显示已加载的 ${state.rows.size} 条通知中的 ${inboxRows.size} 条；筛选和批量操作仅作用于已加载通知。", "Showing ${inboxRows.size} of ${state.rows.size} loaded notifications. Filters and bulk actions apply only to loaded items."),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Shown when loaded rows exist but search or filter hides them all. The empty label
        // further down needs zero loaded rows and no load failure.
        if (state.loaded && state.rows.isNotEmpty() && inboxRows.isEmpty() && !state.busy) {
            Text(m.t("已加载通知中没有匹配项，可加载更早通知或更换筛选。", "No loaded notifications match. Load earlier notifications or choose another filter."), Modifier.padding(vertical = 8.dp))
        }
        if (state.readFailed) {
            Text(m.t("部分通知未确认已读，请重试；已确认的结果会保留。", "Some notifications were not confirmed as read. Retry; confirmed changes are kept."), color = MaterialTheme.colorScheme.error)
        }
        if (state.busy && showRefresh) {
            BusyBar(Modifier.fillMaxWidth().testTag("inbox-loading"))
        }
        if (state.loadFailed) {
            Text(m.t("收件箱加载失败，请刷新重试", "Could not load inbox. Refresh to retry."), color = MaterialTheme.colorScheme.error)
            // Retries with failedOlder, so a failed load-more is retried as an older-page load
            // rather than a fresh refresh.
            TextButton({ if (!blocked) state.load(state.failedOlder) }, enabled = !state.busy && !blocked) { Text(m.t("重试", "Retry")) }
        }
        if (showEmpty && state.loaded && state.rows.isEmpty() && !state.busy && !state.loadFailed) {
            Text(emptyLabel, Modifier.padding(vertical = 16.dp))
        }
    }
    // The "inbox:" prefix keeps these keys apart from other keys in the same lazy list, which must
    // be unique.
    items(inboxRows, key = { "inbox:${it.id()}" }) { notification ->
        Column {
            // Keyed by state and notification id so a reused row slot never inherits another
            // notification's open dialog.
            var scope by remember(state, notification.id()) { mutableStateOf(false) }
            val canScope = state.current() && !blocked && !state.busy && state.available(notification)
            // Clears the flag once scoping is disallowed, so the dialog does not reopen by itself
            // when canScope turns true again.
            LaunchedEffect(canScope) {
                if (!canScope) scope = false
            }
            // Also gated on canScope so the dialog disappears in the same frame, before the effect
            // above has run.
            if (scope && canScope) {
                val requestedChannelId = "channel:${notification.id("channelId")}"
                NotificationScopeDialog(
                    m,
                    requestedChannelId,
                ) {
                    // The dialog is closed first, then only this notification is marked read.
                    scope = false
                    if (!blocked) state.markRead(notification)
                }
            }
            val unread = notification.isNull("readAt")
            // Any kind not listed, including a missing one, falls back to the generic message
            // label.
            val kind = when (notification.s("kind")) {
                "direct" -> m.t("私信", "Direct message")
                "thread" -> m.t("讨论串", "Thread")
                "reply" -> m.t("回复", "Reply")
                "mention" -> m.t("提及", "Mention")
                else -> m.t("消息", "Message")
            }
            // If no loaded channel matches, the name is empty and the supporting line ends after
            // the separator.
            val channel = m.channels.firstOrNull { it.id() == notification.id("channelId") }?.s("name").orEmpty()
            ListItem(
                headlineContent = { Text(m.notificationBody(notification), maxLines = 3) },
                supportingContent = { Text("$kind · $channel") },
                modifier = Modifier.fillMaxWidth().testTag("inbox-notification-${notification.id()}")
                    .semantics { stateDescription = m.t(if (unread) "未读" else "已读", if (unread) "Unread" else "Read") }
                    .clickable(
                        enabled = !state.busy && !blocked && state.current(),
                        onClickLabel = m.t(if (unread) "标记已读并打开" else "打开消息", if (unread) "Mark read and open" else "Open message")) {
                        if (!blocked) state.open(notification)
                    },
                trailingContent = {
                    if (unread) {
                        TextButton({ if (!blocked) state.markRead(notification) }, enabled = !blocked && !state.busy && state.current()) {
                            Text(m.t("标记已读", "Mark read"))
                        }
                    }
                })
            // The button is hidden for unavailable notifications and only disabled while canScope
            // is false.
            if (state.available(notification)) {
                TextButton({ if (canScope) scope = true }, Modifier.padding(horizontal = 16.dp), enabled = canScope) { Text(m.t("按全部/范围标记", "Mark all or a range")) }
            }
            // openFailure holds a single id, so the error and its retry appear under one row at a
            // time. The unavailable flag chooses between the channel-gone text and the mark-read
            // failure text.
            if (state.openFailure == notification.id()) {
                Text(m.t(if (state.unavailable) "此通知的频道已不可用，请刷新。" else "标记已读失败，请重试。", if (state.unavailable) "This notification's channel is unavailable. Refresh the inbox." else "Could not mark notification as read. Try again."), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
                TextButton({ if (!blocked) state.open(notification) }, enabled = !state.busy && !blocked) { Text(if (state.unavailable) m.t("重新检查并打开", "Retry and open") else m.t("重试", "Retry")) }
            }
        }
    }
    // Load more is offered only while cursor is positive, and it requests older items with
    // load(true).
    if (state.cursor > 0) {
        item {
            TextButton({ if (!blocked) state.load(true) }, Modifier.fillMaxWidth(), enabled = !state.busy && !blocked) { Text(m.t("加载更多", "Load more")) }
        }
    }
}
