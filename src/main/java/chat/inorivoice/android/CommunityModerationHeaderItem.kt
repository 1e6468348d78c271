/*
 * Renders the header item of the server moderation list: a title, the server name, a scope notice,
 * two tab chips, a search field, a busy bar, error text and a confirm button. The chips write
 * tabState and the search field writes queryState. Both are MutableState objects passed in, so any
 * reader of them recomposes when they change. The confirm button launches submitModeration(state)
 * in the given scope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun LazyItemScope.CommunityModerationHeaderItem(
    model: InoriModel,
    community: JSONObject,
    queryState: MutableState<String>,
    state: CommunityModerationState,
    scope: CoroutineScope,
    tabState: MutableState<Boolean>
) {
    Text(
        model.t("服务器成员管理", "Server member management"),
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        community.s("name"),
        style = MaterialTheme.typography.titleSmall
    )
    Text(
        model.t(
            "操作仅影响本服务器，不是整个平台封禁。",
            "Actions affect only this server, not the whole platform."
        ),
        style = MaterialTheme.typography.bodySmall
    )
    // tabState: false shows members, true shows banned members
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both chips read the same boolean, so exactly one chip is selected at any time; clicking
        // the chip that is already selected writes the same value again.
        FilterChip(
            selected = !tabState.value,
            onClick = { tabState.value = false },
            label = { MembersChipLabel(model) }
        )
        FilterChip(
            selected = tabState.value,
            onClick = { tabState.value = true },
            label = { BannedChipLabel(model) }
        )
    }
    // Every keystroke is stored unchanged in queryState, with no trimming or debounce, so readers
    // get the raw text, including an empty string.
    OutlinedTextField(
        value = queryState.value,
        onValueChange = { queryState.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { SearchFieldLabel(model) }
    )
    // The same busy flag also disables the confirm button below, so the button cannot be pressed
    // while busy is true.
    if (state.busy) {
        BusyBar(Modifier.fillMaxWidth())
    }
    if (state.failed) {
        // The forbidden flag only picks the wording; nothing is shown unless failed is true, even
        // if forbidden is set.
        Text(
            model.t(
                if (state.forbidden) {
                    "权限已变更，请重新检查服务器权限。"
                } else {
                    "成员管理列表未能更新。请刷新后核对成员和封禁状态。"
                },
                if (state.forbidden) {
                    "Access changed. Check your server permissions."
                } else {
                    "The member management list couldn't update. Refresh to check membership and bans."
                }
            ),
            color = MaterialTheme.colorScheme.error
        )
    }
    // The click only starts a coroutine and returns; that work lives and is cancelled with the
    // scope passed in, not with this composable.
    TextButton(
        onClick = { scope.launch { submitModeration(state) } },
        enabled = !state.busy,
        content = { ConfirmButtonLabel(model) }
    )
}

/** The confirm button re-reads the member and ban lists, so the shown state matches the server. */
private suspend fun submitModeration(state: CommunityModerationState) = state.load()

@Composable private fun MembersChipLabel(model: InoriModel) = Text(model.t("成员", "Members"))
@Composable private fun BannedChipLabel(model: InoriModel) = Text(model.t("已封禁", "Banned"))
@Composable private fun SearchFieldLabel(model: InoriModel) = Text(model.t("搜索成员", "Search members"))
@Composable private fun RowScope.ConfirmButtonLabel(model: InoriModel) = Text(model.t("刷新并核对", "Refresh and check"))
