/*
 * Shows a dialog whose action button fetches a friend invite on its first press and copies the
 * stored result to the clipboard on later presses. The link, loading, error and copied values are
 * remembered per account generation. The create lambda defaults to an RPC mutation whose
 * response's "code" string becomes the link, and callers can pass their own. While a request is
 * running, dismissing, closing and pressing the action button all do nothing.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun FriendInviteDialog(
    m: InoriModel,
    create: suspend () -> String = {
        val response = m.rpc.mutate("invites.createFriend", obj())
        jo(response).s("code")
    },
    close: () -> Unit,
) {
    // All dialog state is reset whenever the signed-in account changes.
    val generation = m.accountGeneration
    // An empty link means no invite has been fetched yet, and the action button uses this to
    // choose between fetching and copying.
    var link by remember(generation) { mutableStateOf("") }
    var loading by remember(generation) { mutableStateOf(false) }
    var error by remember(generation) { mutableStateOf("") }
    var copied by remember(generation) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    FixedConfirmationDialog(
        title = m.t("邀请好友", "Invite a friend"),
        onDismissRequest = { if (!loading) close() },
        actions = {
            TextButton(onClick = close, enabled = !loading) {
                Text(m.t("关闭", "Close"))
            }
            Button(
                enabled = !loading,
                onClick = {
                    if (loading || generation != m.accountGeneration) return@Button
                    if (link.isNotEmpty()) {
                        error = ""
                        // runCatching catches any exception from looking up the clipboard service
                        // or setting the clip, so copied becomes false and the error text shows.
                        copied = runCatching {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("Inori", link))
                        }.isSuccess
                        if (!copied) {
                            error = m.t("无法复制邀请链接，请重试。", "Could not copy the invite link. Try again.")
                        }
                    } else {
                        // Setting loading before launching disables both buttons and the dismiss
                        // path, so repeated taps cannot start a second request.
                        loading = true
                        error = ""
                        scope.launch {
                            // finally clears loading even if create() throws, leaving link empty
                            // so the next press fetches again.
                            try {
                                link = create()
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e
                                error = m.t("无法创建邀请链接，请重试。", "Could not create the invite link. Try again.")
                            } finally {
                                loading = false
                            }
                        }
                    }
                },
            ) {
                Text("复制")
            }
        },
        content = {
            Text(m.t(
                "朋友登录或注册后向你发起好友申请，不加入任何普通服务器。新用户保留常驻 Devblog。链接 7 天有效，仅供一人使用。",
                "Your friend signs in or registers and sends you a friend request without joining any regular server. New accounts keep Devblog. Valid for seven days and one person.",
            ))
            if (link.isNotEmpty()) {
                // A read-only field with a no-op change handler shows the fetched link once it is
                // non-empty.
                OutlinedTextField(
                    value = link,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { Text(m.t("链接", "Link")) },
                )
            }
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            if (copied) Text(m.t("链接已复制", "Link copied"), color = MaterialTheme.colorScheme.primary)
        },
    )
}
