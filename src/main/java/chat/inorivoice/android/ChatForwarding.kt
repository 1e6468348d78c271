/*
 * The forward sheet's parts: whether the account may post into a destination (MessageAccess),
 * the header with the message preview, note and search, the destination rows (channels,
 * conversations, threads, forums), the per-destination results once sending started, and the
 * Forward / Cancel actions.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * ALLOWED means posting is permitted, ACCOUNT_DENIED means the user is banned, and CHANNEL_DENIED
 * means the channel's permission entry turns sending off.
 */
enum class MessageAccess { ALLOWED, ACCOUNT_DENIED, CHANNEL_DENIED }

/** Whether [user] may post into [channel] by the bootstrap's channel permissions. */
fun messageAccess(bootstrap: JSONObject, user: JSONObject, channel: Int): MessageAccess {
    // The ban check runs before any permission lookup, so a banned account is denied even in a
    // channel whose permissions allow sending.
    if (user.optBoolean("banned")) return MessageAccess.ACCOUNT_DENIED
    // The channel entry is looked up by the id's decimal string, so channel 42 reads key "42". If
    // channelPermissions, that entry or its permissions object is missing, the result is ALLOWED.
    val permissions = bootstrap.optJSONObject("channelPermissions")?.optJSONObject(channel.toString())?.optJSONObject("permissions")
        ?: return MessageAccess.ALLOWED
    // SEND_MESSAGES defaults to true when the key is absent, so only an explicit false gives
    // CHANNEL_DENIED.
    return if (permissions.optBoolean("SEND_MESSAGES", true)) MessageAccess.ALLOWED else MessageAccess.CHANNEL_DENIED
}

internal suspend fun submitForward(model: InoriModel, state: ForwardState, surface: MessageCollectionSurface, stillCurrent: () -> Boolean) {
    // If the surface is no longer current by current(surface, stillCurrent), or the model is
    // logged out, the call returns without submitting and without any error.
    if (current(surface, stillCurrent) && model.loggedIn) state.submit()
}

@Composable
internal fun LazyItemScope.ForwardSheetHeader(
    m: InoriModel, message: JSONObject, state: ForwardState, surface: MessageCollectionSurface,
    stillCurrent: () -> Boolean, query: String, onQuery: (String) -> Unit,
) {
    androidx.compose.foundation.layout.Column {
        Text(m.t("转发消息", "Forward message"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // When the content is blank after plain(), the preview falls back to the "Attachment
        // message" label. The preview is capped at three lines with an ellipsis.
        Text(
            plain(message.s("content")).ifBlank { m.t("附件消息", "Attachment message") },
            Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        if (state.sourceRemoved) Text(m.t("原消息已删除或无法访问", "Original message is unavailable"), color = MaterialTheme.colorScheme.error)
        // Note changes are dropped unless current(surface, stillCurrent) holds. The field is
        // disabled once sending has started or the source message is gone, so the note cannot
        // change during or after a send.
        OutlinedTextField(
            state.note, { if (current(surface, stillCurrent)) state.note(it) }, Modifier.fillMaxWidth(),
            enabled = !state.started && !state.sourceRemoved, label = { Text(m.t("附言", "Note")) },
        )
        // The search field is removed once sending has started, because the list then shows
        // per-destination results instead of choices.
        if (!state.started) OutlinedTextField(
            query, { if (current(surface, stillCurrent)) onQuery(it) }, Modifier.fillMaxWidth().padding(top = 8.dp),
            singleLine = true, label = { Text(m.t("搜索目标", "Search destinations")) },
        )
    }
}

@Composable
internal fun LazyItemScope.ForwardSheetEmpty(m: InoriModel) = with(NoDestinationsItem(m)) { Content() }

/**
 * Each single-row helper wraps its one item in a one-element list and calls the shared item
 * content at index 0 with this LazyItemScope, so a lone row uses the same rendering as the list
 * builders.
 */
@Composable
internal fun LazyItemScope.ForwardTargetRow(
    target: ForwardTarget, state: ForwardState, surface: MessageCollectionSurface, stillCurrent: () -> Boolean,
    m: InoriModel, directoryChannel: MutableIntState,
) = ForwardTargetsItemContent(listOf(target), state, surface, stillCurrent, m, directoryChannel)(this, 0)

@Composable
internal fun LazyItemScope.ForwardForumRow(
    forum: JSONObject, state: ForwardState, surface: MessageCollectionSurface, stillCurrent: () -> Boolean,
    directoryChannel: MutableIntState, m: InoriModel,
) = ForwardJsonItemContent(listOf(forum), state, surface, stillCurrent, directoryChannel, m)(this, 0)

@Composable
internal fun LazyItemScope.StartedTargetRow(target: ForwardTarget, state: ForwardState, m: InoriModel) =
    ForwardGroupItemContent(listOf(target), state, m)(this, 0)

/**
 * complete and canSubmit are passed unchanged to ForwardFlowItem, which draws the Forward and
 * Cancel actions with close as the way out.
 */
@Composable
internal fun LazyItemScope.forwardSheetActions(
    state: ForwardState, complete: Boolean, surface: MessageCollectionSurface, stillCurrent: () -> Boolean,
    scope: CoroutineScope, model: InoriModel, canSubmit: Boolean, close: () -> Unit,
) = with(ForwardFlowItem(model, state, complete, close, scope, surface, stillCurrent, canSubmit)) { Content() }
