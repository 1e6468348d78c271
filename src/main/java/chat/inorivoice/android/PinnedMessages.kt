/*
 * Shows the current channel's pinned top-level messages in a dialog, refreshes them from a live
 * message-change subscription, and lets permitted users unpin one from a long-press menu. All
 * state is remembered against the surface value, so a new surface starts over with an empty list
 * and busy set. A LaunchedEffect loads the list whenever its keys or the reload counter change. A
 * generation counter drops responses from superseded loads, and rowsAccess records the access
 * revision the rows belong to. Rows, live updates and unpins are honoured only while rowsAccess
 * matches the current revision.
 */
package chat.inorivoice.android

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PinnedMessagesSheet(m: InoriModel, close: () -> Unit) {
    val channel = m.channel
    val surface = rememberMessageCollectionSurface(m, channel to "pinned")
    val rows = remember(surface) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Busy starts true so the empty-list placeholder is not shown before the first load finishes.
    val busy = remember(surface) { mutableStateOf(true) }
    val denied = remember(surface) { mutableStateOf(false) }
    val failed = remember(surface) { mutableStateOf(false) }
    // Incrementing reload re-runs the load effect, because reload is one of its keys.
    val reload = remember(surface) { mutableIntStateOf(0) }
    // Each load takes a new number and writes results or clears busy only while its number is
    // still the latest; unpin also bumps it to discard a load already in flight.
    val generation = remember(surface) { mutableIntStateOf(0) }
    // Ids with an unpin request in flight, used to reject a second request for the same message.
    val unpinning = remember(surface) { mutableStateOf(emptySet<Int>()) }
    val unpinFailed = remember(surface) { mutableStateOf(false) }
    val revision = m.pollAccessRevision
    // Lets the subscription callback and coroutines read the newest revision instead of the one
    // captured when they were created.
    val currentAccess = rememberUpdatedState(revision)
    // Revision the rows were loaded under; rows are drawn only while it equals the current
    // revision, so a revision change hides them until a new load stores fresh rows.
    val rowsAccess = remember(surface) { mutableLongStateOf(revision) }
    val scope = rememberCoroutineScope()
    // Rechecked after every suspension, since the surface or the channel permission can change
    // while a request waits.
    fun canView() = surface.current() && m.canViewMessageChannel(channel)

    // A missing features object or a missing explicitMessagePin key gives false.
    fun canUnpin() =
        m.bootstrap.optJSONObject("features")?.optBoolean("explicitMessagePin") == true &&
            m.canPinMessages(channel)

    // Starts an unpin and, when the call returns true and the dialog can still view, reloads the
    // list.
    fun unpin(messageId: Int) {
        val submittedAccess = currentAccess.value
        // The shown rows must still belong to the access revision the unpin was started with.
        fun current(): Boolean = canView() && !denied.value &&
            rowsAccess.longValue == submittedAccess && m.pollAccessRevision == submittedAccess
        // Does nothing when the view is stale, unpinning is not allowed, or this id is already
        // being unpinned.
        if (!current() || !canUnpin() ||
            messageId in unpinning.value
        ) return
        // Ignores ids that are not in the shown list.
        if (rows.value.none { it.id() == messageId }) return
        // Marked before launching so a second tap during the request fails the check above;
        // finally removes the mark on every outcome.
        unpinning.value += messageId
        unpinFailed.value = false
        scope.launch {
            try {
                // The lambda re-runs current() and confirms the row is still listed; only the
                // Boolean result is used here.
                val result = m.updateMessagePin(channel, messageId, false, true) {
                    current() && rows.value.any { it.id() == messageId }
                }
                // Bumping generation makes any load still running discard its rows, which may
                // still contain this message, and bumping reload starts a fresh load.
                if (result && canView()) {
                    generation.intValue++
                    reload.intValue++
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing an unpin error.
                throw error
            } catch (error: Exception) {
                // The error flag is set only while the dialog can still view the channel.
                if (canView()) unpinFailed.value = true
            } finally {
                unpinning.value -= messageId
            }
        }
    }

    // Read once per composition and used as an effect key, so gaining or losing access re-runs the
    // load.
    val viewAllowed = canView()

    // Keep the pinned list in sync with live message changes of this channel.
    DisposableEffect(surface, revision) {
        // Re-subscribed when surface or revision changes; events for other channels, or arriving
        // while rows belong to another revision, are dropped.
        val unsubscribe = m.subscribeMessageChanges { changedChannel, messageId, updated ->
            if (changedChannel != channel || !canView() || denied.value ||
                currentAccess.value != revision || rowsAccess.longValue != revision
            ) return@subscribeMessageChanges
            // Skips messages that are not listed and are not pinned now, such as an edit to an
            // unpinned message.
            if (rows.value.none { it.id() == messageId } &&
                updated?.optBoolean("pinned") != true
            ) return@subscribeMessageChanges
            // The changed message is always removed first, so an update replaces the old copy
            // instead of adding a duplicate.
            val remaining = rows.value.filterNot { it.id() == messageId }
            // It is added back only if it is pinned and top-level (parentMessageId 0 or less),
            // then sorted by pinnedAt string descending with ties broken by the larger id(); an
            // unpin event just removes it.
            rows.value = if (updated != null && updated.optBoolean("pinned") &&
                updated.id("parentMessageId") <= 0
            ) (remaining + updated).sortedWith(compareByDescending<JSONObject> { it.optString("pinnedAt") }
                .thenByDescending { it.id() })
            else remaining
        }
        // Unsubscribing keeps an old handler from writing rows after the keys change.
        onDispose { unsubscribe() }
    }

    LaunchedEffect(surface, reload.intValue, revision, m.connectionOnline, viewAllowed) {
        // Without view access the dialog clears rows and sets every flag, so the error text
        // appears and the refresh button is hidden.
        if (!canView()) {
            rows.value = emptyList()
            denied.value = true
            busy.value = false
            failed.value = true
            return@LaunchedEffect
        }
        // Each load bumps the generation so responses of older loads are ignored.
        generation.intValue = generation.intValue + 1
        // Captured so later checks can tell whether a newer load or an unpin started meanwhile.
        val currentGeneration = generation.intValue
        busy.value = true
        failed.value = false
        try {
            val pinned = m.loadPinnedMessages(channel)
            // Results are discarded when access was lost, a newer load began, or the revision
            // moved during the request.
            if (!canView() || currentGeneration != generation.intValue ||
                m.pollAccessRevision != revision
            ) return@LaunchedEffect
            rows.value = pinned
            // Recording the revision is what makes the new rows visible.
            rowsAccess.longValue = revision
            denied.value = false
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (!canView() || currentGeneration != generation.intValue ||
                m.pollAccessRevision != revision
            ) return@LaunchedEffect
            failed.value = true
            val code = (e as? RpcFailure)?.code
            // These codes mark the channel denied and clear the rows; other failures, such as a
            // network error with no code, keep the previous rows and only show the refresh error.
            if (code in setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND")) {
                denied.value = true
                rows.value = emptyList()
            }
        } finally {
            // Only the newest load clears busy, so an older load finishing cannot hide the
            // progress bar of a newer one.
            if (surface.current() && currentGeneration == generation.intValue) {
                busy.value = false
            }
        }
    }

    FixedSurfaceDialog({ surface.dismiss(close) }) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(m.t("\u7f6e\u9876\u6d88\u606f", "Pinned messages"),
                Modifier.weight(1f).semantics { heading() },
                style = MaterialTheme.typography.titleLarge)
            // The refresh button appears only with view access, is disabled while busy, and its
            // click checks both again.
            if (viewAllowed) IconButton({ if (canView() && !busy.value)
                reload.intValue++
            }, enabled = !busy.value) {
                Icon(Icons.Filled.Refresh, m.t("\u5237\u65b0\u7f6e\u9876\u6d88\u606f",
                    "Refresh pinned messages"))
            }
            IconButton({ surface.dismiss(close) }) {
                Icon(Icons.Filled.Close, m.t("\u5173\u95ed", "Close"))
            }
        }
        if (busy.value) BusyBar(Modifier.fillMaxWidth())
        // Picks one message in priority order: no access or denied, then a load failure, then an
        // unpin failure; when both a load and an unpin fail, the load message wins.
        val error = when {
            !viewAllowed || denied.value -> m.t("\u6682\u65f6\u65e0\u6cd5\u67e5\u770b\u6b64\u9891\u9053\u7684\u7f6e\u9876\u6d88\u606f\u3002",
                "Pinned messages are currently unavailable in this channel.")
            failed.value -> m.t("\u65e0\u6cd5\u5237\u65b0\u7f6e\u9876\u6d88\u606f\uff0c\u8bf7\u91cd\u8bd5\u3002",
                "Could not refresh pinned messages. Try again.")
            unpinFailed.value -> m.t("\u65e0\u6cd5\u53d6\u6d88\u7f6e\u9876\uff0c\u8bf7\u91cd\u8bd5\u3002",
                "Could not unpin the message. Try again.")
            else -> null
        }
        // A polite live region lets screen readers announce the error when it appears.
        if (error != null) Text(error, Modifier.padding(horizontal = 16.dp, vertical = 8.dp).semantics {
            liveRegion = LiveRegionMode.Polite
        }, color = MaterialTheme.colorScheme.error)
        HorizontalDivider()
        // Empty whenever access is missing, denied or the rows belong to another revision, so
        // stale rows are never drawn.
        val visibleRows = if (viewAllowed && !denied.value && rowsAccess.longValue == revision) rows.value
        else emptyList()
        LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(max = 620.dp),
            contentPadding = PaddingValues(16.dp)) {
            // The placeholder shows only when nothing is loading, no error is shown and the list
            // is empty.
            if (!busy.value && error == null && visibleRows.isEmpty()) item {
                val description = m.t("\u8fd9\u91cc\u4f1a\u663e\u793a\u5f53\u524d\u9891\u9053\u7684\u7f6e\u9876\u6d88\u606f\u3002",
                    "Pinned messages from this channel will appear here.")
                // Merged semantics make screen readers read the single description instead of each
                // child.
                Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 32.dp).semantics(
                    mergeDescendants = true) { contentDescription = description }, horizontalAlignment =
                    Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(Icons.Filled.PushPin, null, Modifier.size(48.dp), MaterialTheme.colorScheme.primary)
                    Text(m.t("\u5f53\u524d\u8fd8\u6ca1\u6709\u7f6e\u9876\u6d88\u606f", "No pinned messages yet"),
                        style = MaterialTheme.typography.titleMedium)
                    Text(m.t("\u53ef\u4ee5\u957f\u6309\u6d88\u606f\uff0c\u7136\u540e\u9009\u62e9\u203c\ufe0f\u7f6e\u9876\u3002",
                        "Long-press a message and choose \u203c\ufe0f Pin."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Keying by id() keeps each row's menu state with its message when the list is
            // re-sorted.
            items(visibleRows, key = { it.id() }) { row ->
                var menu by remember { mutableStateOf(false) }
                Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp).combinedClickable(
                    onClickLabel = m.t("\u8df3\u8f6c\u5230\u539f\u6d88\u606f", "Jump to original message"),
                    onClick = PinnedMessageJump(m, surface, channel, denied, rowsAccess, rows, row, close),
                    onLongClickLabel = m.t("\u6253\u5f00\u6d88\u606f\u64cd\u4f5c", "Open message actions"),
                    onLongClick = { menu = true }), shape = MaterialTheme.shapes.small,
                    tonalElevation = 1.dp) {
                    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // An unknown user gives an empty name, and the header then shows only the
                        // author.
                        val pinnedBy = m.users.firstOrNull { it.id() == row.optJSONObject("pinnedByUser")?.id() }
                            ?.optString("username").orEmpty()
                        val author = row.optJSONObject("user"); val authorLabel = authorName(author, m)
                        Text(if (pinnedBy.isBlank()) authorLabel else m.t("$pinnedBy \u7f6e\u9876 \u00b7 $authorLabel",
                            "$pinnedBy pinned \u00b7 $authorLabel"), style = MaterialTheme.typography.labelSmall)
                        val preview = previewAttachments(row)
                        // compactMedia is true only when some but not all attachments have
                        // previews: 1 preview out of 3 attachments is compact, 2 out of 2 is not.
                        MessageBody(row, m, disableLinks = true,
                            compactMedia = preview.isNotEmpty() && preview.size != attachments(row).size)
                        if (preview.isNotEmpty()) AttachmentPreview(row, m, preview)
                        Text(m.fmt(row.optString("createdAt")), style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The Unpin item follows canUnpin(), and unpin() repeats all its checks when
                    // tapped.
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem({ Text(m.t("\u53d6\u6d88\u7f6e\u9876", "Unpin")) },
                            enabled = canUnpin(), onClick = { menu = false; unpin(row.id()) })
                    }
                }
            }
        }
    }
}
