/*
 * Shows a confirmation dialog that hands ownership of the current community to another member.
 * canTransferCommunityTo is the shared eligibility check. The dialog uses it to gate its controls,
 * and checks it again just before submitting. The dialog first snapshots the account generation,
 * community and own id. Every later step then checks current() and drops any result once the
 * session has moved on. Submitting calls the transfer RPC once, then refreshes the structure.
 * After the transfer, the same button only retries that refresh.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Returns false if the selected community is not in m.communities.
 */
fun canTransferCommunityTo(m: InoriModel, userId: Int): Boolean {
    val server = m.communities.firstOrNull { it.id() == m.community } ?: return false
    // The feature flag must be exactly true; a missing features object or key counts as disabled.
    if (m.bootstrap.optJSONObject("features")?.optBoolean("communityOwnershipTransfer") != true) return false
    // The caller must own the community, the community must have a blank systemKey, and the target
    // must be someone else who is currently listed as a member.
    return server.id("ownerId") == m.ownId && server.s("systemKey").isBlank() &&
        userId != m.ownId && m.members().any { it.id() == userId }
}

@Composable
fun CommunityOwnershipDialog(m: InoriModel, userId: Int, close: () -> Unit) {
    // Session the dialog was opened in; results are ignored once it changes.
    val account = remember { m.accountGeneration }
    val communityId = remember { m.community }
    val ownerId = remember { m.ownId }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var transferred by remember { mutableStateOf(false) }
    var acknowledged by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // True only while the user is still logged in to the same account generation, community and
    // own id captured when the dialog opened.
    fun current() = m.loggedIn && m.accountGeneration == account &&
        m.community == communityId && m.ownId == ownerId
    // Recomputed on every recomposition, so the controls react when membership or ownership
    // changes in the model.
    val eligible = current() && canTransferCommunityTo(m, userId)
    val member = m.members().firstOrNull { it.id() == userId }
    fun submit() {
        if (busy || !current()) return
        // Once transferred, submitting only retries the refresh.
        val shouldTransfer = !transferred && acknowledged && canTransferCommunityTo(m, userId)
        // Before the transfer, the user must have acknowledged and still be eligible; afterwards,
        // submitting always proceeds to the refresh.
        if (!shouldTransfer && !transferred) return
        busy = true; failed = false
        scope.launch {
            try {
                if (!transferred) {
                    // expectedOwnerId carries the owner id snapshotted when the dialog opened.
                    m.rpc.mutate(
                        "communities.transferOwnership",
                        obj("communityId" to communityId, "userId" to userId, "expectedOwnerId" to ownerId),
                    )
                    // If the session changed during the call, transferred stays false and the
                    // result is dropped.
                    if (!current()) return@launch
                    transferred = true
                }
                val refreshed = m.refreshLinkedStructure { current() } != null
                if (!current()) return@launch
                // For example, if the refresh returns false but the model already lists userId as
                // owner, the eligibility check fails and the dialog still closes.
                if (refreshed || !canTransferCommunityTo(m, userId)) close() else failed = true
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope's cancellation propagates instead of being
                // reported as a failure.
                throw e
            } catch (_: Exception) {
                if (current()) failed = true
            } finally {
                // Runs on every path, including the early returns, so the controls unlock again.
                busy = false
            }
        }
    }
    // The dialog cannot be dismissed from outside while a request is in flight.
    FixedSurfaceDialog({ if (!busy) close() }) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 650.dp).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(m.t("转移服务器所有权", "Transfer server ownership"), style = MaterialTheme.typography.titleLarge)
            // Falls back to "#" plus the id when the member is no longer listed.
            Text(member?.s("name") ?: "#$userId", style = MaterialTheme.typography.titleMedium)
            Text(m.t("对方将成为服务器所有者。你仍保留成员身份和已分配的身份组，但将失去所有者权限。", "This member will become the owner. You will remain a member with your assigned roles, but lose owner privileges."))
            if (!transferred) {
                Row {
                    Checkbox(acknowledged, { acknowledged = it }, enabled = !busy && eligible)
                    Text(
                        m.t("我理解自己无法撤销这次转移。", "I understand that I cannot undo this transfer myself."),
                        Modifier.weight(1f).padding(top = 12.dp),
                    )
                }
            }
            if (!eligible && !transferred) Text(m.t("所有权或成员资格已变化，请关闭并刷新。", "Ownership or membership changed. Close and refresh."), color = MaterialTheme.colorScheme.error)
            // The wording depends on whether the RPC already succeeded before the failure.
            if (failed) Text(
                if (transferred) m.t("所有权已转移，但刷新失败。请重试刷新。", "Ownership transferred, but refresh failed. Retry refreshing.")
                else m.t("无法确认服务器所有权是否已转移。请刷新成员列表，查看谁是所有者。", "Server ownership transfer was not confirmed. Refresh the member list to check the owner."),
                color = MaterialTheme.colorScheme.error,
            )
            if (busy) BusyBar(Modifier.fillMaxWidth())
            if (transferred) Button({ submit() }, enabled = !busy && current()) {
                Text(m.t("重试刷新", "Retry refresh"))
            }
            else {
                val canConfirm = eligible && acknowledged && !busy
                Button(
                    { submit() },
                    enabled = canConfirm,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(m.t("确认转移所有权", "Confirm ownership transfer")) }
            }
            // Disabled while busy, for the same reason outside dismissal is blocked.
            TextButton({ close() }, enabled = !busy) { Text(if (transferred) m.t("关闭", "Close") else m.t("取消", "Cancel")) }
        }
    }
}
