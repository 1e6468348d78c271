/*
 * Shows follow, archive, lock and refresh controls for a thread's root message and keeps them in
 * step with the server. The composable copies identity values from InoriModel and keys its local
 * state on them, then runs perform() once on entry to load the thread state. Each action may first
 * send a mutation, then always re-queries threads.getState and publishes reply permission to the
 * model. After every await, current() is checked, so results that arrive after the thread,
 * account, channel, access or connection changed are dropped.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun ThreadControls(m: InoriModel, parent: JSONObject) {
    // A deleted root shows only a notice, with no controls and no loading.
    if (parent.optBoolean("_rootDeleted")) {
        Text(m.t("讨论已删除。", "This thread was deleted."), modifier = Modifier.padding(horizontal = 12.dp))
        return
    }
    if (!m.threadDirectorySupported) return
    val messageId = parent.id()
    val accessGeneration = m.accountGeneration
    val channelId = m.channel
    val accessRevision = m.pollAccessRevision
    val thread = parent.optJSONObject("thread")
    // A parent with no thread object counts as revision 0.
    val revision = thread?.optLong("revision") ?: 0L
    val connected = !m.reconnecting && m.rpc.connected
    // All state below is reset whenever the thread, account, channel, access or connection changes.
    key(messageId, accessGeneration, channelId, accessRevision, revision, connected) {
        // Holds the last successful getState result. It stays null until the first load succeeds,
        // and is cleared again after an access error.
        val state = remember { mutableStateOf<JSONObject?>(null) }
        val busy = remember { mutableStateOf(false) }
        val failed = remember { mutableStateOf(false) }
        // Set to false on dispose, so a coroutine that finishes after this keyed block leaves
        // composition stops touching state.
        val alive = remember { mutableStateOf(true) }
        val scope = rememberCoroutineScope()
        DisposableEffect(Unit) {
            onDispose { alive.value = false }
        }
        // Compares against m.thread rather than parent, so opening a different thread also makes
        // in-flight work stale.
        fun current(): Boolean =
            alive.value && connected && !m.reconnecting && m.rpc.connected &&
                accessGeneration == m.accountGeneration && channelId == m.channel &&
                m.thread?.id() == messageId && accessRevision == m.pollAccessRevision &&
                (m.thread?.optJSONObject("thread")?.optLong("revision") ?: 0L) == revision

        fun perform(method: String? = null, input: JSONObject = obj()) {
            // The busy guard prevents overlapping requests. A stale composition ignores clicks
            // completely.
            if (busy.value || !current()) return
            busy.value = true
            failed.value = false
            // Any request carrying a locked key, whether it locks or unlocks, revokes reply
            // permission before the server answers.
            if (input.has("locked")) m.threadReplyPermission = Pair(messageId, false)
            scope.launch {
                try {
                    // put modifies the caller's input object, adding messageId to it.
                    if (method != null) m.rpc.mutate(method, input.put("messageId", messageId))
                    if (!current()) return@launch
                    val requested = obj("messageId" to messageId)
                    var loaded = jo(m.rpc.query("threads.getState", requested))
                    if (!current()) return@launch
                    // A missing revision defaults to the known one and passes. If the known
                    // revision is 5 and the query returns 4, the request is retried through
                    // queryOrigin. If that still returns 4, the exception goes to the catch below
                    // and is shown as a failure.
                    if (loaded.optLong("revision", revision) < revision) {
                        loaded = jo(m.rpc.queryOrigin("threads.getState", requested))
                        if (!current()) return@launch
                        if (loaded.optLong("revision", revision) < revision) {
                            throw IllegalStateException("Stale thread reply access")
                        }
                    }
                    // canReply wins when present. Otherwise an unlocked thread is writable, and a
                    // locked one is writable only with canManage. If neither field exists, the
                    // load fails.
                    val replyWritable = loaded.opt("canReply") as? Boolean
                        ?: (loaded.opt("locked") as? Boolean)?.let { locked -> !locked || loaded.optBoolean("canManage") }
                        ?: throw IllegalStateException("Missing thread reply access")
                    // Message content is fetched only when the model marked this message's content
                    // as unavailable.
                    val fetchedThread = if (m.unavailableThreadContent == messageId) {
                        jo(m.rpc.query("messages.getOne", obj("messageId" to messageId)))
                    } else null
                    // An id or channel mismatch throws a message other than "Thread not found", so
                    // it takes the failure-and-discard path, not the deletion path.
                    if (fetchedThread != null && (fetchedThread.id() != messageId || fetchedThread.id("channelId") != channelId)) {
                        throw RpcFailure("NOT_FOUND", "Thread unavailable")
                    }
                    // Final check before shared model state is written.
                    if (current()) {
                        state.value = loaded
                        m.threadReplyPermission = Pair(messageId, replyWritable)
                        if (fetchedThread != null && fetchedThread.id() == messageId && fetchedThread.id("channelId") == channelId) {
                            m.unavailableThreadContent = null
                            m.thread = fetchedThread
                            m.run(m.t("加载频道消息", "Load channel messages")) { m.loadMessages() }
                        }
                    }
                } catch (caught: CancellationException) {
                    // Cancellation is rethrown so a cancelled scope is not reported as a failure.
                    throw caught
                } catch (caught: Exception) {
                    if (!current()) return@launch
                    // Only this exact code and message count as a deleted root. The model handles
                    // that case and no error is shown.
                    if (caught is RpcFailure && caught.code == "NOT_FOUND" &&
                        caught.message == "Thread not found"
                    ) {
                        m.receiveThreadRootDeletion(messageId, channelId)
                        return@launch
                    }
                    failed.value = true
                    // Access-type errors drop the cached state and discard the thread from the
                    // model.
                    if (caught is RpcFailure && setOf("FORBIDDEN", "UNAUTHORIZED", "NOT_FOUND").contains(caught.code)) {
                        state.value = null
                        m.discardUnavailableThread(messageId)
                    }
                    // Every failure that is not a deletion leaves replies disabled.
                    m.threadReplyPermission = Pair(messageId, false)
                } finally {
                    // Busy is cleared only while still current. A stale run's state is discarded
                    // through the key reset or disposal.
                    if (current()) busy.value = false
                }
            }
        }
        LaunchedEffect(Unit) {
            // Clears permission left over from a previous key before the first load decides a new
            // value.
            m.threadReplyPermission = null
            perform()
        }
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            if (busy.value) BusyBar(modifier = Modifier.fillMaxWidth())
            if (failed.value) {
                Text(
                    m.t("无法更新讨论状态，请重试。", "Unable to update this thread. Retry."),
                    color = MaterialTheme.colorScheme.error
                )
                TextButton(
                    onClick = { perform() },
                    enabled = !busy.value
                ) {
                    Text(m.t("重试讨论操作", "Retry thread controls"))
                }
            }
            val value = state.value
            if (value != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TextButton(
                        onClick = { perform("threads.follow", obj("following" to !value.optBoolean("following"))) },
                        enabled = !busy.value
                    ) {
                        Text(if (value.optBoolean("following")) m.t("取消关注", "Unfollow") else m.t("关注讨论", "Follow"))
                    }
                    if (value.optBoolean("canEdit") || value.optBoolean("canManage")) {
                        TextButton(
                            onClick = { perform("threads.updateState", obj("expectedRevision" to value.optInt("revision"), "archived" to !value.optBoolean("archived"))) },
                            enabled = !busy.value && (!value.optBoolean("locked") || value.optBoolean("canManage"))
                        ) {
                            Text(if (value.optBoolean("archived")) m.t("恢复", "Reopen") else m.t("归档", "Archive"))
                        }
                    }
                    if (value.optBoolean("canManage")) {
                        TextButton(
                            onClick = { perform("threads.updateState", obj("expectedRevision" to value.optInt("revision"), "locked" to !value.optBoolean("locked"))) },
                            enabled = !busy.value
                        ) {
                            Text(if (value.optBoolean("locked")) m.t("解锁", "Unlock") else m.t("锁定", "Lock"))
                        }
                    }
                    // perform() with no method only reloads the state.
                    IconButton(
                        onClick = { perform() },
                        enabled = !busy.value
                    ) {
                        Icon(InoriIcons.refresh, contentDescription = m.t("刷新讨论状态", "Refresh thread"))
                    }
                }
                if (value.optBoolean("locked")) Text(m.t("讨论已锁定", "Thread is locked"), color = MaterialTheme.colorScheme.error)
                if (value.optBoolean("archived")) Text(m.t("讨论已归档", "Thread is archived"))
            }
        }
    }
}
