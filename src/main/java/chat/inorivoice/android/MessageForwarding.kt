/*
 * Builds the message-forwarding UI: a sheet for picking destinations and sending, and a label
 * shown on messages that were forwarded. forwardTargets collects candidates from the current
 * thread, conversations and text channels, then drops any the user cannot access.
 * ForwardMessageSheet merges those candidates with thread targets already held in its
 * ForwardState. Each send re-checks that the sheet is still current and that both source and
 * destination are readable, before and after the messages.send RPC. While the sheet is open,
 * subscriptions to access loss and message deletion prune the source or thread targets.
 */
package chat.inorivoice.android

import android.text.TextUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * A null result means the target has not been sent yet. For Failed, only an RpcFailure supplies a
 * code, so any other error has a null code and falls to the "could not be confirmed" text.
 * UNAUTHORIZED and TOO_MANY_REQUESTS reuse the shared failureText wording.
 */
internal fun forwardResultText(m: InoriModel, result: ForwardResult?): String = when (result) {
    null -> m.t("等待发送", "Waiting")
    ForwardResult.Sent -> m.t("已转发", "Forwarded")
    ForwardResult.Removed -> m.t("原消息或转发目标已不存在。", "The original message or destination no longer exists.")
    is ForwardResult.Failed -> when ((result.error as? RpcFailure)?.code) {
        "NOT_FOUND" ->
            m.t("原消息或转发目标已不存在。", "The original message or destination no longer exists.")
        "FORBIDDEN" ->
            m.t("无权读取原消息或向此目标转发。", "You don't have permission to read the original message or forward to this destination.")
        "UNAUTHORIZED", "TOO_MANY_REQUESTS" -> failureText(m, result.error)
        "BAD_REQUEST", "PAYLOAD_TOO_LARGE", "CONFLICT", "UNPROCESSABLE_CONTENT" ->
            m.t("服务器拒绝了这次转发，请检查原消息和目标。", "The server rejected this forward. Check the original message and destination.")
        else -> m.t("转发结果暂未确认，请重试此目标。", "Forwarding could not be confirmed. Retry this destination.")
    }
}

internal fun forwardTargets(m: InoriModel): List<ForwardTarget> {
    // A group conversation uses its own name; any other kind is labelled with the display name of
    // its userId.
    val conversationTargets = m.conversations.map {
        ForwardTarget(it.id("channelId"), name = if (it.s("kind") == "group") it.s("name") else m.name(it.id("userId")))
    }
    // Only TEXT channels that are not flagged isDm are included. A blank community name is
    // filtered out, so "Lobby" with "general" gives "Lobby · #general", and no community gives
    // "#general".
    val channelTargets = m.channels
        .filter { it.s("type") == "TEXT" && !it.optBoolean("isDm") }
        .map { channel ->
            val community = m.communities.firstOrNull { it.id() == channel.id("communityId") }?.s("name").orEmpty()
            ForwardTarget(
                channel.id(),
                name = listOf(community, "#${channel.s("name")}").filter { it.isNotBlank() }.joinToString(" · "),
            )
        }
    // Targets the current thread in m.channel, using the thread id as the second argument and a
    // 45-character plain-text preview as the label.
    val threadTargets = m.thread?.let {
        listOf(
            ForwardTarget(
                m.channel,
                it.id(),
                "${m.t("当前讨论串", "Current thread")} · ${plain(it.s("content")).take(45)}",
            ),
        )
    }.orEmpty()
    // The thread comes first, so distinctBy keeps it over a later entry with the same key. Targets
    // with a non-positive channelId, or whose access is ACCOUNT_DENIED or CHANNEL_DENIED, are
    // dropped.
    return (threadTargets + conversationTargets + channelTargets)
        .filter {
            it.channelId > 0 && messageAccess(m.bootstrap, m.user(m.ownId), it.channelId) !in
                setOf(MessageAccess.ACCOUNT_DENIED, MessageAccess.CHANNEL_DENIED)
        }
        .distinctBy { it.key }
}

@Composable
internal fun ForwardMessageSheet(
    m: InoriModel,
    message: JSONObject,
    state: ForwardState? = null,
    stillCurrent: () -> Boolean = { true },
    close: () -> Unit,
) {
    val surface = rememberMessageCollectionSurface(m, "forward:${message.id()}", true)
    // A message without a positive channelId falls back to the currently open channel.
    val sourceChannel = message.id("channelId").takeIf { it > 0 } ?: m.channel
    val scope = rememberCoroutineScope()
    fun isSheetCurrent() = surface.current() && stillCurrent()
    // A source channel that is still non-positive after the fallback counts as readable.
    fun isSourceReadable() = sourceChannel <= 0 || m.canViewMessageChannel(sourceChannel)
    // A caller-supplied state wins. Otherwise the state is remembered per surface and message id,
    // so opening the sheet for another message starts fresh.
    val sheetState = state ?: remember(surface, message.id()) {
        ForwardState(message.id()) { payload ->
            if (!isSheetCurrent()) throw CancellationException("Forwarding scope changed")
            // The order matters: a stale sheet cancels, an unreadable source fails with FORBIDDEN,
            // and the destination is checked last. forwardResultText shows FORBIDDEN as a
            // permission message.
            if (!isSourceReadable()) throw RpcFailure("FORBIDDEN", "Original message is unavailable")
            val channel = payload.id("channelId")
            val access = messageAccess(m.bootstrap, m.user(m.ownId), channel)
            if (!m.canViewMessageChannel(channel) ||
                access == MessageAccess.ACCOUNT_DENIED || access == MessageAccess.CHANNEL_DENIED
            ) throw RpcFailure("FORBIDDEN", "Forward destination is unavailable")
            // The sheet may have gone stale while the request was in flight.
            m.rpc.mutate("messages.send", payload)
                .also { if (!isSheetCurrent()) throw CancellationException("Forwarding scope changed") }
        }
    }
    var query by remember { mutableStateOf("") }
    val directoryState = remember { mutableIntStateOf(0) }
    var directoryChannel by directoryState
    // Does nothing once the sheet is stale. Otherwise it closes any open thread directory and
    // marks the source removed.
    fun invalidateSource() {
        if (!isSheetCurrent()) return
        directoryChannel = 0
        sheetState.removeSource()
    }

    DisposableEffect(m, sheetState, surface, sourceChannel, message.id()) {
        val unsubscribeAccess = m.subscribeMessageAccessLost { channel ->
            if (channel == sourceChannel) invalidateSource()
        }
        // Checks once right after subscribing, so access lost before the listener was registered
        // still invalidates the source.
        if (!isSourceReadable()) invalidateSource()
        // Only deletions (null value) matter here. Deleting the source message invalidates the
        // source; deleting any other message removes a thread target with that channel and id.
        val unsubscribe = m.subscribeMessageChanges { channel, messageId, value ->
            if (value != null || !isSheetCurrent()) return@subscribeMessageChanges
            if (channel == sourceChannel && messageId == message.id()) invalidateSource()
            else sheetState.removeThread(channel, messageId)
        }
        // Both listeners are released when a key changes or the sheet leaves composition.
        onDispose {
            unsubscribe()
            unsubscribeAccess()
        }
    }

    // Selected thread targets, such as ones picked from a thread directory, stay visible even when
    // forwardTargets does not list them.
    val statusTargets = sheetState.targets.filter { it.parentMessageId > 0 }
    // forwardTargets entries come first, so their copy wins on duplicate keys. The query then
    // matches names case-insensitively, and an empty query keeps everything.
    val visibleOptions = (forwardTargets(m) + statusTargets).distinctBy { it.key }
    val visible = visibleOptions
        .filter { it.name.contains(query, ignoreCase = true) }
    // Because all() is true on an empty list, a started sheet with no targets also counts as
    // complete.
    val complete = sheetState.started &&
        sheetState.targets.all { sheetState.results[it.key] == ForwardResult.Sent }
    // Submitting needs at least one target whose result is neither Sent nor Removed. For example,
    // A Sent and B Failed allows it, while A Sent and B Removed does not.
    val canSubmit = !m.reconnecting && !sheetState.busy && !sheetState.sourceRemoved
        && sheetState.targets.any { sheetState.results[it.key].let { result -> result != ForwardResult.Sent && result != ForwardResult.Removed } }
    // Dismissal is ignored while a send is busy or after the sheet has gone stale.
    FixedSurfaceDialog({ if (isSheetCurrent() && !sheetState.busy) surface.dismiss(close) }) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .imePadding(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                ForwardSheetHeader(m, message, sheetState, surface, stillCurrent, query) { query = it }
            }
            // The picker shows only before sending starts and while the source exists. Once
            // sending starts, rows show per-target status; a removed but unstarted source shows
            // neither list.
            if (!sheetState.started && !sheetState.sourceRemoved) {
                if (visible.isEmpty()) item { ForwardSheetEmpty(m) }
                items(visible, key = { it.key }) { target ->
                    ForwardTargetRow(target, sheetState, surface, stillCurrent, m, directoryState)
                }
                // FORUM channels matching the query are listed; a row can set directoryChannel to
                // open that forum's thread directory.
                if (m.threadDirectorySupported) {
                    items(
                        m.channels.filter {
                            it.s("type") == "FORUM" && it.s("name").contains(query, ignoreCase = true)
                        },
                        key = { "forum:${it.id()}" },
                    ) { ForwardForumRow(it, sheetState, surface, stillCurrent, directoryState, m) }
                }
            } else if (sheetState.started) {
                items(sheetState.targets, key = { it.key }) { StartedTargetRow(it, sheetState, m) }
            }
            item("forward-actions") {
                forwardSheetActions(
                    state = sheetState,
                    complete = complete,
                    surface = surface,
                    stillCurrent = stillCurrent,
                    scope = scope,
                    model = m,
                    canSubmit = canSubmit,
                    close = close,
                )
            }
        }
    }
    // Picking a thread toggles a target labelled with its forumTitle, or its content when the
    // title is blank. Closing the directory resets directoryChannel to 0, but only while the sheet
    // is current.
    if (directoryChannel > 0 && m.threadDirectorySupported) {
        ThreadDirectorySheet(
            m,
            directoryChannel,
            true,
            onSelect = { thread ->
                if (!isSheetCurrent()) return@ThreadDirectorySheet
                sheetState.toggle(ForwardTarget(
                    directoryChannel,
                    thread.id(),
                    "${m.t("讨论串 · ", "Thread · ")}${plain(thread.s("forumTitle").ifBlank { thread.s("content") })}",
                ))
            },
        ) { if (isSheetCurrent()) directoryChannel = 0 }
    }
}

@Composable
fun ForwardedMessageLabel(m: InoriModel, message: JSONObject) {
    // Messages without a forwarded object render nothing.
    val forwarded = message.optJSONObject("forwarded") ?: return
    // Both flags are keyed by message id, so a reused slot showing another message starts clean.
    val openingState = remember(message.id()) { mutableStateOf(false) }
    val unavailableState = remember(message.id()) { mutableStateOf(false) }
    var opening by openingState
    var unavailable by unavailableState
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            m.t("已转发", "Forwarded"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        if (m.forwardingSupported) {
            TextButton(
                onClick = {
                    opening = true
                    unavailable = false
                    val generation = m.accountGeneration
                    scope.launch {
                        // Passes the account generation captured at click time, plus setters for
                        // the unavailable and opening flags. The button stays disabled while
                        // opening is true.
                        forwardedMessageLookup(m, message, generation, unavailableState, openingState)
                    }
                },
                enabled = !opening,
            ) { Text(m.t("查看来源", "View source")) }
        }
    }
    // The note appears only when non-blank and is HTML-encoded with TextUtils before being passed
    // to plain.
    if (forwarded.s("note").isNotBlank()) {
        Text(plain(TextUtils.htmlEncode(forwarded.s("note"))), style = MaterialTheme.typography.bodyMedium)
    }
    // Set by loadForwardSource and cleared again at the start of every new attempt.
    if (unavailable) {
        Text(
            m.t("原消息已删除或无法访问", "Original message is unavailable"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
