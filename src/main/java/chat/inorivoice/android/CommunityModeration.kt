/*
 * Builds the per-community moderation dialog for removing, banning and unbanning members, along
 * with checks that decide whether moderation is offered at all and whether a given member may be
 * targeted. CommunityModerationSheet first requires the selected community and
 * communityModerationAllowed. It then receives or builds a CommunityModerationState, which loads
 * data, sends queries or mutations through model.rpc, and exposes busy, failed, forbidden, loaded,
 * bans and cursor values to the UI. Picking a row stores a pending action and target, and the
 * dialog swaps the list for a confirmation panel, or for the ownership dialog on a transfer. The
 * header and load-more pieces launch loads on the sheet's coroutine scope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns false when the selected community isn't in m.communities. Otherwise all three conditions
 * must hold: the bootstrap features object has this feature set to true, the community's systemKey
 * is blank, and the account can MANAGE_USERS. A missing features object yields null, which fails
 * the comparison with true instead of throwing.
 */
internal fun communityAdminFeatureAllowed(m: InoriModel, feature: String): Boolean =
    m.communities.firstOrNull { it.id() == m.community }?.let { c ->
        m.bootstrap.optJSONObject("features")?.optBoolean(feature) == true &&
            c.s("systemKey").isBlank() && m.can("MANAGE_USERS")
    } == true

internal fun communityModerationAllowed(m: InoriModel): Boolean =
    communityAdminFeatureAllowed(m, "communityModeration")

/**
 * Decides whether one member may be moderated in the given community, using the roles payload for
 * our own permissions, the role assignments and the role positions.
 */
internal fun communityTargetAllowed(ownId: Int, community: JSONObject, roles: JSONObject, target: JSONObject): Boolean {
    val targetId = target.id()
    // Rejects non-positive ids, ourselves, the community owner and any community with a systemKey
    // before any role data is read.
    if (targetId <= 0 || targetId == ownId || targetId == community.id("ownerId") || community.s("systemKey").isNotBlank()) return false
    // Targets holding role 1 are never moderated here.
    if (target.optJSONArray("roleIds")?.let { ids -> (0 until ids.length()).any { ids.optInt(it) == 1 } } == true) return false
    if ("MANAGE_USERS" !in roles.optJSONArray("ownPermissions").strings()) return false
    // Collects every roleId assigned to the target. Assignments for other users map to null and
    // are dropped, and duplicate role ids collapse in the set.
    val roleIds = roles.rows("assignments").mapNotNull { you -> you.id("userId").takeIf { it == targetId }?.let { you.id("roleId") } }.toSet()
    // Only targets whose highest role sits below our own position may be moderated.
    val targetMax = roles.rows("roles").filter { it.id() in roleIds }.maxOfOrNull { it.optInt("position") } ?: 0
    // The comparison is strict. With ownPosition 5, a target holding roles at positions 3 and 7
    // gives targetMax 7 and is refused, and a target at exactly 5 is refused too. A target with no
    // roles gives 0, so any positive ownPosition passes.
    return roles.optInt("ownPosition") > targetMax
}

@Composable
internal fun CommunityModerationSheet(model: InoriModel, state: CommunityModerationState? = null, close: () -> Unit) {
    // Renders nothing, and never calls close, when the selected community is missing or moderation
    // is not allowed.
    val com = model.communities.firstOrNull { it.id() == model.community } ?: return
    if (!communityModerationAllowed(model)) return
    val scope = rememberCoroutineScope()
    // An owned state stays valid only while account, community and message context are unchanged.
    val owned = state ?: remember(model.accountGeneration, model.community, model.messageContextRevision) {
        val gen = model.accountGeneration; val community = model.community; val revision = model.messageContextRevision
        // The validity check compares the captured generation, community and revision with the
        // live model and also rechecks permission, so a state built for an earlier context reports
        // itself stale. The last lambda sends a call to rpc.mutate when mutation is true and to
        // rpc.query otherwise.
        CommunityModerationState(community, { model.accountGeneration == gen && model.community == community && model.messageContextRevision == revision && communityModerationAllowed(model) }) { capability, payload, mutation -> if (mutation) model.rpc.mutate(capability, payload) else model.rpc.query(capability, payload) }
    }
    // The tab choice and search text reset whenever the state's community changes.
    var bansTab by remember(owned.communityId) { mutableStateOf(false) }
    var query by remember(owned.communityId) { mutableStateOf("") }
    // Keyed on the state, so a new state drops any pending confirmation. The reason below is keyed
    // on that pair, so each new action or target starts with an empty reason.
    var confirmPair by remember(owned) { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val confirm = confirmPair
    var reason by remember(confirm) { mutableStateOf("") }
    // Runs once per state instance, so a rebuilt state triggers a fresh load.
    LaunchedEffect(owned) { owned.load() }
    // A transfer replaces the whole sheet with the ownership dialog, passing the target's id.
    // Dismissing that dialog clears the pending pair, and the sheet shows again.
    if (confirm?.first == "transfer") { CommunityOwnershipDialog(model, confirm.second.id()) { confirmPair = null }; return }
    FixedSurfaceDialog(close) {
        confirmPair?.let { (action, target) ->
            val label = if (action == "kick") model.t("移出服务器", "Remove from server") else if (action == "ban") model.t("在此服务器封禁", "Ban from this server") else model.t("解除本服务器封禁", "Unban from this server")
            Column(Modifier.fillMaxWidth().heightIn(max = 650.dp).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("$label · ${target.s("name")}", style = MaterialTheme.typography.titleLarge)
                Text(if (action == "kick") model.t("将断开该成员在此服务器的语音；对方仍可通过有效邀请重新加入。", "Disconnects this member from this server's voice. They can rejoin with a valid invite.")
                else if (action == "ban") model.t("将移出成员并阻止其重新加入本服务器，不影响其他服务器。", "Removes the member and prevents rejoining this server. Other servers are unaffected.")
                else model.t("解除后不会自动重新加入；对方可使用有效邀请加入。", "This does not automatically rejoin the member. They may use a valid invite."))
                // Input is cut to 500 characters on every change, so longer pasted text is
                // truncated rather than rejected.
                if (action == "ban") OutlinedTextField(reason, { reason = it.take(500) }, Modifier.fillMaxWidth(), enabled = !owned.busy, label = { banReasonLabel(model) }, supportingText = { banReasonHint(reason) }, maxLines = 4, minLines = 2)
                if (owned.failed) Text(model.t("未确认「$label」的结果，请刷新成员列表后核对。", "The result of '$label' wasn't confirmed. Refresh the member list to check."), color = MaterialTheme.colorScheme.error)
                // runModerationAction receives the setter for the pending pair so it can clear or
                // replace the confirmation itself. The button stays disabled while a request runs
                // or access is forbidden.
                Button({ scope.launch { runModerationAction(action, owned, target, model, reason, com, { confirmPair = it }) } }, enabled = !owned.busy && !owned.forbidden) { Text(label) }
                TextButton({ confirmPair = null }, enabled = !owned.busy) { ConfirmCancelLabel(model) }
            }
        }
        if (confirmPair == null) LazyColumn(Modifier.fillMaxWidth().heightIn(max = 650.dp), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { ModerationHeader(model, com, query, owned, scope, bansTab, { query = it }) { bansTab = it } }
            // Rows appear only after a load has finished and access was not forbidden; until then
            // only the header shows.
            if (owned.loaded && !owned.forbidden) {
                // The members tab hides anyone whose id is in owned.removed, even if
                // model.members() still lists them.
                val source = if (bansTab) owned.bans else model.members().filterNot { it.id() in owned.removed }
                // Uses a case-insensitive substring match on the name: a query of "ann" keeps
                // "Joanna".
                val rows = source.filter { it.s("name").contains(query, ignoreCase = true) }
                if (rows.isEmpty()) item { EmptyModerationList(model, bansTab) }
                // Ban rows are keyed by their userId field and member rows by their own id, the
                // same ids each tab reads for its records.
                items(rows, key = { if (bansTab) it.id("userId") else it.id() }) { row -> ModerationRow(row, owned, model, bansTab, com) { confirmPair = it } }
                // Load more is offered only on the bans tab, and only while the state holds a
                // non-null cursor.
                if (bansTab && owned.cursor != null) item { LoadMoreRow(owned, scope, model) }
            }
        }
    }
}

@Composable
private fun ModerationHeader(model: InoriModel, com: JSONObject, query: String, owned: CommunityModerationState, scope: CoroutineScope, bansTab: Boolean, changeQuery: (String) -> Unit, changeTab: (Boolean) -> Unit) {
    Text(model.t("管理成员与封禁 · ${com.s("name")}", "Manage members and bans · ${com.s("name")}"), style = MaterialTheme.typography.titleLarge)
    Text(if (bansTab) model.t("仅对当前服务器生效，不影响其他服务器。", "Applies only to this server. Other servers are unaffected.") else model.t("移出服务器会断开当前语音；对方仍可用有效邀请重新加入。", "Removal disconnects current voice. The member may rejoin with a valid invite."))
    OutlinedTextField(query, changeQuery, Modifier.fillMaxWidth(), label = { MemberSearchLabel(model) }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each tab button is disabled while its own tab is showing, so only the other tab can be
        // selected.
        FilledTonalButton({ changeTab(false) }, enabled = bansTab) { Text(model.t("成员", "Members")) }
        FilledTonalButton({ changeTab(true) }, enabled = !bansTab) { Text(model.t("封禁", "Bans")) }
        // Refresh reloads through the same state and cannot be pressed while a request is running.
        TextButton({ scope.launch { owned.load() } }, enabled = !owned.busy) { Text(model.t("刷新", "Refresh")) }
    }
}

@Composable
private fun EmptyModerationList(model: InoriModel, bansTab: Boolean) {
    Text(if (bansTab) model.t("暂无可管理的封禁记录。", "No manageable bans.") else model.t("当前没有可移出的成员。", "There are no removable members."))
}

@Composable
private fun LoadMoreRow(owned: CommunityModerationState, scope: CoroutineScope, model: InoriModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        // Calls load with true, unlike Refresh's plain load(), and is disabled while the state is
        // busy.
        TextButton({ scope.launch { owned.load(true) } }, enabled = !owned.busy) { Text(model.t("加载更多", "Load more")) }
    }
}

@Composable
private fun banReasonLabel(model: InoriModel) = Text(model.t("封禁原因（可选）", "Ban reason (optional)"))

@Composable
private fun banReasonHint(reason: String) = Text("${reason.length} / $MODERATION_REASON_LIMIT")

@Composable
private fun RowScope.ConfirmCancelLabel(model: InoriModel) = Text(model.t("取消", "Cancel"))

@Composable
private fun MemberSearchLabel(model: InoriModel) = Text(model.t("搜索成员", "Search members"))

/**
 * Runs the confirmed action. Removal and ban are checked against the role rank again just before
 * sending; on success the confirmation closes and, for removals, the member list is reloaded.
 */
private suspend fun runModerationAction(action: String, state: CommunityModerationState, target: JSONObject, model: InoriModel, reason: String, community: JSONObject, setConfirm: (Pair<String, JSONObject>?) -> Unit) {
    val ok = if (action == "unban") state.unban(target.id("userId"))
    else state.moderate(action, target.id(), reason) { state.roles?.let { communityTargetAllowed(model.ownId, community, it, target) } == true }
    if (!ok) return
    setConfirm(null)
    if (action != "unban") model.refreshStructure()
}

/** One member (with transfer, removal and ban) or one ban (with its reason and unban). */
@Composable
private fun ModerationRow(row: JSONObject, state: CommunityModerationState, model: InoriModel, bansTab: Boolean, community: JSONObject, confirm: (Pair<String, JSONObject>) -> Unit) {
    Column {
        Text(row.s("name").ifBlank { "#" + row.id(if (bansTab) "userId" else "id") }, style = MaterialTheme.typography.titleSmall)
        if (bansTab) {
            if (row.s("reason").isNotBlank()) Text(row.s("reason"), style = MaterialTheme.typography.bodySmall)
            TextButton({ confirm("unban" to row) }, enabled = !state.busy) { UnbanButtonLabel(model) }
        } else {
            if (canTransferCommunityTo(model, row.id())) TextButton({ confirm("transfer" to row) }, enabled = !state.busy) { TransferButtonLabel(model) }
            val allowed = state.roles?.let { communityTargetAllowed(model.ownId, community, it, row) } == true
            Row {
                TextButton({ confirm("kick" to row) }, enabled = !state.busy && allowed) { with(RemoveFromServerLabel(model)) { invoke() } }
                TextButton({ confirm("ban" to row) }, enabled = !state.busy && allowed) { with(BanFromServerLabel(model)) { invoke() } }
            }
        }
    }
}
