/*
 * Shows a Compose confirmation dialog that deletes one chat message over RPC and then reloads the
 * message list before closing. A single submit path runs in two phases tracked by committed: the
 * delete mutation, then the refresh. If only the refresh fails, a retry reloads without deleting
 * again. Every step rechecks current(), and busy blocks overlapping submits and dismissal while
 * work runs.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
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
fun MessageDeleteConfirmation(m: InoriModel, message: JSONObject, stillCurrent: () -> Boolean = { true }, close: () -> Unit) {
    val surface = rememberMessageCollectionSurface(m, "delete-message:${id(message)}")
    var busy by remember { mutableStateOf(false) }
    var committed by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Work stops changing dialog state as soon as either the surface or the caller no longer
    // considers this dialog current.
    fun current() = surface.current() && stillCurrent()
    // The message must still be listed in its channel and deletable by the current user.
    fun mayDelete(): Boolean =
        m.canDeleteMessage(message) && m.messages.any {
            // Both the id and the channelId must match, so a message with the same id in another
            // channel does not count.
            id(it) == id(message) && id(it, "channelId") == id(message, "channelId")
        }
    fun submit() {
        // After the delete is committed, mayDelete() is skipped, so a later submit only refreshes
        // the list.
        if (!current() || busy || (!committed && !mayDelete())) return
        busy = true
        failure = ""
        scope.launch {
            try {
                // State may change between the click and the coroutine starting, so current() is
                // checked again here.
                if (!current()) return@launch
                if (!committed) {
                    if (!mayDelete()) return@launch
                    m.rpc.mutate("messages.delete", obj("messageId" to id(message)))
                    if (!current()) return@launch
                    // committed becomes true only after mutate returns, so if mutate throws, a
                    // retry sends the delete again.
                    committed = true
                }
                if (!current()) return@launch
                m.loadMessages()
                if (!current()) return@launch
                // A refresh failure is read from channelLoadError rather than caught, and the
                // dialog stays open in refresh mode.
                if (m.channelLoadError.isNotBlank()) { failure = m.t("消息已删除，但列表刷新失败。请重试刷新。", "Message deleted, but the list could not refresh. Retry refreshing."); return@launch }
                surface.dismiss(close)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope is not shown as a failure
                // message.
                throw error
            } catch (error: Exception) {
                // Once committed, any error is reported as a refresh failure, because the delete
                // has already happened.
                if (current()) failure = if (committed) m.t("消息已删除，但列表刷新失败。请重试刷新。", "Message deleted, but the list could not refresh. Retry refreshing.") else failureText(m, error, m.t("删除消息", "Delete message"))
            } finally {
                if (current()) busy = false
            }
        }
    }
    // While busy, dismissal is ignored. Removing the message locally covers the case where the
    // refresh never succeeded.
    fun dismiss() {
        if (current() && !busy) surface.dismiss {
            // Drop the deleted message locally before closing.
            if (committed) m.messages = m.messages.filterNot { id(it) == id(message) }
            close()
        }
    }
    FixedConfirmationDialog(
        m.t(if (committed) "消息已删除" else "删除这条消息？", if (committed) "Message deleted" else "Delete this message?"),
        ::dismiss,
        {
            TextButton(::dismiss, enabled = !busy) { Text(if (committed) m.t("关闭", "Close") else m.t("取消", "Cancel")) }
            Button(::submit, enabled = !busy && (committed || mayDelete()), colors = if (committed) ButtonDefaults.buttonColors() else ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.onError)) { Text(if (committed) m.t("刷新并关闭", "Refresh & close") else m.t("删除", "Delete")) }
        },
        {
            // At most 160 characters of the plain content are shown, and only before the delete is
            // committed.
            val preview = plain(s(message, "content")).take(160)
            if (!committed && preview.isNotBlank()) Text(preview)
            if (busy) BusyBar(Modifier.fillMaxWidth())
            // Polite live regions let accessibility services announce these status changes.
            if (!committed && !mayDelete()) Text(m.t("消息已不可用或删除权限已变化。", "The message is unavailable or your delete permission changed."), Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            if (failure.isNotEmpty()) Text(failure, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = MaterialTheme.colorScheme.error)
        },
    )
}
