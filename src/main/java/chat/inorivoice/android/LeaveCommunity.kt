/*
 * Shows a confirmation dialog for leaving a community and sends the leave request. Every decision
 * reads the model's live community list through latest(). The passed target only supplies the id
 * and display name. The account generation read at composition ties each step to the account that
 * opened the dialog, so results that arrive after a logout or account switch are dropped. A busy
 * flag blocks dismissal and repeat taps while the request runs.
 */
package chat.inorivoice.android

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun LeaveCommunityDialog(
    m: InoriModel,
    target: JSONObject,
    dismiss: () -> Unit,
    left: () -> Unit
) {
    val session = m.accountGeneration
    val communityId = target.id()
    // Keyed on session and id, so busy and error reset when the account or the target community
    // changes.
    var busy by remember(session, communityId) { mutableStateOf(false) }
    var error by remember(session, communityId) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // The community as currently listed for this account, or null once it is no longer a member.
    fun latest() = m.communities.firstOrNull { it.id() == communityId && it.optBoolean("isMember", true) }
    val community = latest()
    // False when the community is no longer listed, so a non-member gets the leave branch with its
    // button disabled by the latest() != null check.
    val owner = community?.id("ownerId") == m.ownId
    val name = target.s("name")
    val title = m.t("退出服务器", "Leave server")
    // Each click lambda and coroutine keeps the session from the composition that created it, so
    // this turns false once the live generation moves on.
    fun current() = m.loggedIn && m.accountGeneration == session
    FixedConfirmationDialog(
        title = title,
        onDismissRequest = { if (!busy) dismiss() },
        actions = {
            if (owner) {
                // Owners get only a dismiss button and cannot start a leave from this dialog.
                TextButton(onClick = dismiss) { Text(m.t("知道了", "Got it")) }
            } else {
                TextButton(onClick = dismiss, enabled = !busy) {
                    Text(m.t("取消", "Cancel"))
                }
                Button(
                    onClick = {
                        // Re-check before and after the async send; never trust the
                        // UI state captured when this dialog was opened.
                        if (busy || !current()) return@Button
                        val latest = latest() ?: return@Button
                        if (latest.id("ownerId") == m.ownId) return@Button
                        busy = true
                        error = ""
                        scope.launch {
                            try {
                                // The checks repeat here because the list or the account may
                                // change between the tap and the coroutine starting.
                                if (!current()) return@launch
                                val owned = latest() ?: return@launch
                                if (owned.id("ownerId") == m.ownId) return@launch
                                m.rpc.mutate(
                                    "communities.leave",
                                    obj("communityId" to communityId)
                                )
                                // The request has finished by now; if the account changed
                                // meanwhile, neither left() nor the refresh runs for the new
                                // account.
                                if (!current()) return@launch
                                left()
                                m.refreshStructure()
                            } catch (e: CancellationException) {
                                // Rethrown so cancelling the scope, as when the dialog leaves
                                // composition, ends the coroutine without showing the failure
                                // message.
                                throw e
                            } catch (_: Exception) {
                                if (current()) error = m.t("退出失败，请重试。", "Could not leave. Try again.")
                            } finally {
                                // Runs on every exit, including the early returns, so the dialog
                                // never stays stuck busy.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && current() && latest() != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) {
                    Text(if (busy) m.t("正在退出…", "Leaving…") else m.t("退出服务器", "Leave server"))
                }
            }
        }
    ) {
        Text(
            when {
                // Read on each composition, so the text switches as soon as the membership
                // disappears from the list.
                latest() == null -> m.t("当前账号已不在此服务器。", "This account is no longer in this server.")
                owner -> m.t(
                    "服务器所有者不能直接退出，请先转移所有权。",
                    "Transfer server ownership before leaving."
                )
                else -> m.t(
                    "确定退出「$name」？将断开该服务器内的语音、共享和远控。历史消息会保留，重新加入需要邀请或通过服务器目录。",
                    "Leave $name? Voice, sharing and remote control in this server will end. Existing messages stay. You can rejoin with an invite or through server discovery."
                )
            }
        )
        if (busy) BusyBar()
        if (error.isNotBlank()) Text(
            error,
            modifier = Modifier.semantics {
                // A polite live region lets accessibility services announce the failure without
                // interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
            },
            color = MaterialTheme.colorScheme.error
        )
    }
}
