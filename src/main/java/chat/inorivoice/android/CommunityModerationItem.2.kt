/*
 * Draws one entry of a lazy list of community members, picked by index from items. The tab flag
 * chooses between two layouts: one shows an optional reason and a remove button, the other shows a
 * transfer button and two role buttons. Every button is disabled while state.busy is set. Each
 * click handler is built by an action function that receives the shared confirm state.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import org.json.JSONObject

private class CommunityModerationMemberItem(
    private val items: List<JSONObject>,
    private val state: CommunityModerationState,
    private val confirm: MutableState<CommunityConfirm?>,
    private val m: InoriModel,
    private val tab: MutableState<Boolean>,
    private val community: JSONObject,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                s(item, "name"),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (tab.value) {
                // A blank reason adds no line at all, so the remove button sits right under the
                // title.
                if (s(item, "reason").isNotBlank()) {
                    Text(s(item, "reason"), style = MaterialTheme.typography.bodySmall)
                }
                // remember is keyed on confirm and item, so the handler is rebuilt only when one
                // of them changes, not on every recomposition.
                TextButton(
                    onClick = remember(confirm, item) { removeAction(item, confirm) },
                    enabled = !state.busy,
                ) {
                    removeLabel(m)
                }
            } else {
                // When this check fails the transfer button is left out entirely rather than shown
                // disabled.
                if (canTransferCommunityTo(m, id(item))) {
                    TextButton(
                        onClick = remember(confirm, item) { transferAction(item, confirm) },
                        enabled = !state.busy,
                    ) {
                        transferLabel(m)
                    }
                }
                // The local copy is what lets the null test below pass target on as non-null. When
                // roles is null, canManageRoles is false, and both role buttons stay disabled even
                // when not busy.
                val target = state.roles
                val canManageRoles = target != null &&
                    communityTargetAllowed(m.ownId, community, target, item)
                // Each button has weight 1f, so the two split the row width equally.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = remember(confirm, item) { firstRoleAction(item, confirm) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy && canManageRoles,
                    ) {
                        firstRoleLabel(m)
                    }
                    TextButton(
                        onClick = remember(confirm, item) { secondRoleAction(item, confirm) },
                        modifier = Modifier.weight(1f),
                        enabled = !state.busy && canManageRoles,
                    ) {
                        secondRoleLabel(m)
                    }
                }
            }
        }
    }
}

typealias CommunityConfirm = Pair<String, JSONObject>

// The ban list's row removes the ban; a member's row offers the transfer, removal and ban.
private fun removeAction(item: JSONObject, confirm: MutableState<CommunityConfirm?>) = SetConfirmUnbanAction(item, confirm)
@Composable private fun RowScope.removeLabel(m: InoriModel) = UnbanButtonLabel(m)
private fun transferAction(item: JSONObject, confirm: MutableState<CommunityConfirm?>) = SetConfirmTransferAction(item, confirm)
@Composable private fun RowScope.transferLabel(m: InoriModel) = TransferButtonLabel(m)
private fun firstRoleAction(item: JSONObject, confirm: MutableState<CommunityConfirm?>) = SetConfirmKickAction(item, confirm)
@Composable private fun RowScope.firstRoleLabel(m: InoriModel) = with(RemoveFromServerLabel(m)) { invoke() }
private fun secondRoleAction(item: JSONObject, confirm: MutableState<CommunityConfirm?>) = BanMemberAction(item, confirm)
@Composable private fun RowScope.secondRoleLabel(m: InoriModel) = with(BanFromServerLabel(m)) { invoke() }
