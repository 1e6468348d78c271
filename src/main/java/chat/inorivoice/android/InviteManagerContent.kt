/*
 * Renders the invite management panel of a dialog and hands out invite links. InviteManagerContent
 * gets the panel's state holders from its caller and is invoked inside the dialog's column. It
 * draws a header with a close button, notices for missing permission and failures with a retry,
 * and then a lazy list holding the paused banner, the creation form, the filter bar and the
 * filtered invite rows. distribute first asks canDistribute whether the invite may be handed out,
 * then builds a link carrying the invite code and either opens a share chooser or copies the link.
 * It records the result in the shared copied or sharingFailed states, which are also passed on to
 * the row composables.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Gathers the dialog's flags, callbacks and caller-owned mutable states so the body can be called
 * as one composable. Writes to these states made here or by child composables survive
 * recomposition and are seen by every holder.
 */
internal class InviteManagerContent(
    private val allowed: Boolean,
    private val model: InoriModel,
    private val busy: Boolean,
    private val state: InviteManagerState,
    private val community: Int,
    private val surface: MessageCollectionSurface,
    private val pending: MutableState<Boolean>,
    private val pendingMutation: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val targeted: Boolean,
    private val target: MutableIntState,
    private val temporary: MutableState<Boolean>,
    private val minutes: MutableState<Int>,
    private val maxUses: MutableIntState,
    private val search: MutableState<String>,
    private val listFilter: MutableIntState,
    private val now: MutableLongState,
    private val sharingFailed: MutableState<Boolean>,
    private val context: Context,
    private val copied: MutableIntState,
    private val revokeId: MutableIntState,
    private val locked: Boolean,
    private val close: () -> Unit,
) {
    /**
     * Takes the dialog's ColumnScope so the invite list can claim weighted space inside the
     * surrounding column.
     */
    @Composable
    operator fun invoke(fixedSurfaceDialog: ColumnScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                model.t("服务器邀请", "Server invites"),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Closing waits for any invite change still in progress.
            IconButton(
                onClick = {
                    if (!state.mutating && !pendingMutation.value) {
                        // Dismissal goes through the surface with the close callback. While
                        // locked, the button is disabled, so this check is never reached.
                        surface.dismiss(close)
                    }
                },
                enabled = !locked,
            ) { Icon(Icons.Default.Close, model.t("关闭", "Close")) }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Only this notice replaces the list contents, because the list below is also gated on
        // allowed.
        if (!allowed) {
            Text(
                model.t(
                    "没有管理此服务器邀请的权限。权限恢复后可重新加载。",
                    "You cannot manage invites for this server. They will reload when access is restored.",
                ),
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The status block is drawn only when there is something to report: a busy bar, a sharing
        // error or a failed state.
        if (busy || state.failed || sharingFailed.value) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            ) {
                if (busy) BusyBar(Modifier.fillMaxWidth().padding(vertical = 8.dp))
                if (sharingFailed.value) {
                    Text(
                        model.t(
                            "无法复制或分享邀请，请重试。",
                            "Could not copy or share the invite. Please retry.",
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (state.failed) {
                    Text(
                        when {
                            // Branch order matters: forbidden wins over any failed operation. A
                            // null or unknown operation falls through to the generic refresh
                            // message.
                            state.forbidden -> model.t(
                                "没有管理此服务器邀请的权限",
                                "You cannot manage invites for this server",
                            )
                            state.failedOperation == InviteOperation.CREATE -> model.t(
                                "未收到创建邀请的确认。请刷新列表，查看链接是否已生成。",
                                "Invite creation wasn't confirmed. Refresh the list to see whether the link was created.",
                            )
                            state.failedOperation == InviteOperation.REVOKE -> model.t(
                                "未收到撤销邀请的确认。请刷新列表，查看链接是否仍然有效。",
                                "Revocation wasn't confirmed. Refresh the list to check the link.",
                            )
                            state.failedOperation == InviteOperation.CHANGE_STATUS -> model.t(
                                "未收到修改邀请状态的确认。请重新打开服务器选项核对。",
                                "The invite status change wasn't confirmed. Reopen server options to check.",
                            )
                            else -> model.t(
                                "邀请列表未更新，当前显示的是上次读取的邀请。请刷新核对。",
                                "Invites could not be refreshed. The list shows the last results. Refresh to check.",
                            )
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Retry runs through launch with the same pending flags as other invite
                    // actions, so it is serialised with them. It is offered only for state
                    // failures; a sharing failure alone has no retry here.
                    TextButton({ launch(state, scope, surface, model, community, pending, pendingMutation) { state.retry() } }, enabled = !busy) {
                        Text(model.t("重试", "Retry"))
                    }
                }
            }
        }
        // weight(1f, fill = false) lets the list shrink to its content while still yielding space
        // to the header. heightIn caps its height at 620dp.
        LazyColumn(
            with(fixedSurfaceDialog) {
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
            }
                .heightIn(max = 620.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // When access is missing, loading is unfinished or the server refused, the list
            // renders no items at all.
            if (allowed && state.loaded && !state.forbidden) {
                val current = model.communities.find { it.id() == community }
                // has() checks only that the key is present, not its value. The banner also needs
                // the community to be found and the MANAGE_INVITES permission.
                if (current != null && current.has("invitesPaused") && model.can("MANAGE_INVITES")) {
                    item {
                        InvitesPausedBanner(
                            current,
                            model,
                            busy,
                            surface,
                            community,
                            state,
                            pending,
                            pendingMutation,
                            scope,
                        )
                    }
                }
                // A fixed key keeps the form's item identity, and so its remembered input, stable
                // as rows around it change.
                item(key = "invite-form") {
                    InviteForm(
                        targeted,
                        model,
                        busy,
                        target,
                        minutes,
                        maxUses,
                        community,
                        surface,
                        state,
                        pending,
                        pendingMutation,
                        scope,
                        temporary,
                        search,
                        listFilter,
                    )
                }
                item { InviteFilterBar(model, search, listFilter) }
                // Trimming makes a whitespace-only search behave like an empty one, matching every
                // row.
                val query = search.value.trim()
                // Maps target channel id to name for search. If ids repeat, associate keeps the
                // last pair.
                val targets =
                    targets(model, community).associate { it.id() to it.s("name") }
                // listFilter 0 keeps all rows, 1 keeps unexpired ones, 2 keeps expired ones, and
                // any other value keeps none. Expiry is judged against now, not the wall clock.
                // For example, the query "bc" matches code "xABCy" case-insensitively. A row whose
                // target is not in targets gets an empty name, so only its code can match.
                val rows = state.rows.filter { row ->
                    val expired = expired(row, now.longValue)
                    (when (listFilter.intValue) {
                        0 -> true
                        1 -> !expired
                        2 -> expired
                        else -> false
                    }) && (query.isEmpty() ||
                            row.s("code")
                                .contains(query, ignoreCase = true) ||
                            targets[row.id("targetChannelId")].orEmpty()
                                .contains(query, ignoreCase = true))
                }
                // The empty state is held back while the state is busy, so it does not flash
                // during a load.
                if (rows.isEmpty() && !state.busy) {
                    item(key = "invite-empty") {
                        InviteEmptyState(state, model, search, listFilter)
                    }
                }
                // Rows are keyed by invite id, so ids must be unique within the filtered list
                // because Compose rejects duplicate keys.
                items(
                    rows.size,
                    key = { rows[it].id() },
                ) { index ->
                    val invite = rows[index]
                    InviteRow(
                        invite,
                        model,
                        community,
                        now,
                        busy,
                        surface,
                        state,
                        pending,
                        sharingFailed,
                        context,
                        copied,
                        revokeId,
                    )
                }
            }
        }
    }
}

// Whether the invite is still listed, reachable and usable, so its link may be handed out.
internal fun canDistribute(
    state: InviteManagerState,
    targetId: Int,
    expiresAt: Long,
    maxUses: Int,
    uses: Int,
    surface: MessageCollectionSurface,
    model: InoriModel,
    community: Int,
    pending: MutableState<Boolean>,
    invite: JSONObject,
): Boolean {
    // No link is handed out while access is stale, a load is running or another action is pending.
    if (!accessCurrent(surface, model, community) || state.busy || pending.value) return false
    // The invite must still appear in the latest rows with the same id and code. A revoked or
    // re-issued invite is therefore refused even if the caller still holds the old object.
    if (state.rows.none { it.id() == invite.id() && it.s("code") == invite.s("code") }) return false
    // A targetId of 0 means no target channel. Otherwise that channel must still be among the
    // community's targets.
    if (targetId != 0 && targets(model, community).none { it.id() == targetId }) return false
    // Zero means no expiry or no use limit. For example, with maxUses 5, uses 4 passes and uses 5
    // fails. expiresAt is compared in milliseconds against the device clock.
    return (expiresAt == 0L || expiresAt > System.currentTimeMillis()) && (maxUses == 0 || uses < maxUses)
}

// Opens the share sheet for the invite link when [share] is set, otherwise copies it to the clipboard.
internal fun distribute(
    invite: JSONObject,
    context: Context,
    model: InoriModel,
    surface: MessageCollectionSurface,
    state: InviteManagerState,
    targetId: Int,
    expiresAt: Long,
    maxUses: Int,
    uses: Int,
    community: Int,
    pending: MutableState<Boolean>,
    sharingFailed: MutableState<Boolean>,
    copied: MutableIntState,
    share: Boolean,
) {
    // A refusal returns silently without setting sharingFailed.
    if (!canDistribute(state, targetId, expiresAt, maxUses, uses, surface, model, community, pending, invite)) return
    // Clears any earlier error before this attempt so a stale message does not linger.
    sharingFailed.value = false
    // Replaces the path with "/" and clears any query and fragment, then appends only the invite
    // parameter. Uri.Builder encodes the code.
    val link = Uri.parse(ORIGIN).buildUpon().path("/").clearQuery().fragment(null)
        .appendQueryParameter("invite", invite.s("code")).build()
        .toString()
    try {
        // The share path returns early, so copied is updated only for clipboard copies.
        if (share) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link)
            // If no activity can handle the chooser, startActivity throws, and the catch below
            // records the failure.
            context.startActivity(Intent.createChooser(intent, model.t("分享 Inori 邀请", "Share Inori invite")))
            return
        }
        // A missing clipboard service is turned into an exception by error(), so it reaches the
        // same catch as other failures.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: error("Clipboard unavailable")
        clipboard.setPrimaryClip(ClipData.newPlainText("Inori invite", link))
        // The copied id is recorded only after the clip has been set.
        copied.intValue = invite.id()
    } catch (e: Exception) {
        // The error flag is raised only while the surface is still current, so a dismissed dialog
        // is not marked failed.
        if (surface.current()) {
            sharingFailed.value = true
        }
    }
}
