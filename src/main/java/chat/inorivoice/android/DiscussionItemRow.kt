/*
 * Renders one discussion entry in a lazy list. Each entry is a JSONObject whose channel and thread
 * objects fill a ListItem, followed by join and leave buttons. The row shares its MutableState
 * holders with the screen that creates it. Both button actions receive those holders and the
 * coroutine scope, so either can change the busy, failure, directory and detail state that other
 * rows read. Each action is cached in the composer's remembered slot and rebuilt only when one of
 * its captured inputs changes.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class DiscussionItemRow(
    private val items: List<*>,
    private val model: InoriModel,
    private val busy: MutableState<Boolean>,
    private val surface: MessageCollectionSurface,
    private val channel: Int,
    private val failed: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val detailConflict: MutableState<Boolean>,
    private val directoryFresh: MutableState<Boolean>,
    private val failureMessage: MutableState<String>,
    private val directory: MutableState<JSONObject?>,
    private val detail: MutableState<JSONObject?>,
    private val detailAuthorization: MutableState<String>,
    private val deleteTarget: MutableState<Pair<Int, Int>?>,
    private val editName: MutableState<String>,
    private val close: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // Items must be JSONObject, and any other element makes this cast throw.
        val json = items[index] as JSONObject
        // optJSONObject returns null when the key is absent or is not an object, so an entry
        // missing channel or thread throws here.
        val channelJson = json.optJSONObject("channel")!!
        val thread = json.optJSONObject("thread")!!
        ListItem(
            headlineContent = ChannelHeadline(channelJson),
            supportingContent = ThreadSupportingText(thread, model),
        )
        Row {
            // Join only needs the screen to be idle, while leave also needs a fresh directory.
            val canJoin = !busy.value
            // A change in any input the join action captures, including this row's channel JSON,
            // forces a new action; otherwise the remembered one is reused.
            val join = remember(busy, surface, model, channel, failed, scope, detailConflict, directoryFresh, failureMessage, directory,
                detail, detailAuthorization, deleteTarget, editName, channelJson) {
                ConfirmJoinAction(channelJson, model, surface, channel, detailAuthorization, deleteTarget, detailConflict, detail,
                    directory, editName, failed, failureMessage, scope, busy, directoryFresh)
            }
            TextButton(join, enabled = canJoin, content = JoinLabel(model))
            // With busy false and directoryFresh false, Join is enabled but Leave is disabled.
            val canLeave = !busy.value && directoryFresh.value
            val leave = remember(busy, surface, model, channel, failed, scope, detailConflict, directoryFresh, failureMessage, directory,
                detail, channelJson, deleteTarget, close) {
                LeaveAction(model, channelJson, surface, channel, directoryFresh, failed, failureMessage, detail, deleteTarget, directory,
                    close, scope, busy, detailConflict)
            }
            TextButton(leave, enabled = canLeave, content = LeaveLabel(model))
        }
    }
}

private fun ChannelHeadline(channel: JSONObject): @Composable () -> Unit = { Text(channel.s("name")) }

private fun ThreadSupportingText(thread: JSONObject, model: InoriModel): @Composable () -> Unit = {
    Text(listOfNotNull(
        if (thread.optBoolean("archived")) model.t("已归档", "Archived") else null,
        if (thread.optBoolean("locked")) model.t("已锁定", "Locked") else null,
    ).joinToString(" · ").ifEmpty { model.t("进行中", "Active") })
}

private fun JoinLabel(model: InoriModel): @Composable RowScope.() -> Unit = { Text(model.t("加入", "Join")) }

private fun LeaveLabel(model: InoriModel): @Composable RowScope.() -> Unit = { Text(model.t("退出", "Leave")) }

/** Joins the discussion yourself, then opens its detail. */
private fun ConfirmJoinAction(
    channel: JSONObject, model: InoriModel, surface: MessageCollectionSurface, identity: Int, detailAuthorization: MutableState<String>,
    deleteTarget: MutableState<Pair<Int, Int>?>, detailConflict: MutableState<Boolean>, detail: MutableState<JSONObject?>,
    directory: MutableState<JSONObject?>, editName: MutableState<String>, failed: MutableState<Boolean>, failureMessage: MutableState<String>,
    scope: CoroutineScope, busy: MutableState<Boolean>, directoryFresh: MutableState<Boolean>,
): () -> Unit = {
    perform(scope, busy, surface, model, identity, failed, detailConflict, directoryFresh, failureMessage, directory, detail) {
        model.rpc.mutate("threads.changePrivateMember", obj("channelId" to channel.id(), "userId" to model.ownId, "joined" to true))
        if (current(surface, model, identity)) inspectDirectoryEntry(model, surface, identity, detailAuthorization, deleteTarget,
            detailConflict, detail, directory, editName, failed, failureMessage, channel.id())
    }
}

/** Leaves the discussion yourself; the screen then reconciles the removal. */
private fun LeaveAction(
    model: InoriModel, channel: JSONObject, surface: MessageCollectionSurface, identity: Int, directoryFresh: MutableState<Boolean>,
    failed: MutableState<Boolean>, failureMessage: MutableState<String>, detail: MutableState<JSONObject?>,
    deleteTarget: MutableState<Pair<Int, Int>?>, directory: MutableState<JSONObject?>, close: () -> Unit, scope: CoroutineScope,
    busy: MutableState<Boolean>, detailConflict: MutableState<Boolean>,
): () -> Unit = {
    val account = model.accountGeneration
    perform(scope, busy, surface, model, identity, failed, detailConflict, directoryFresh, failureMessage, directory, detail) {
        val result = jo(model.rpc.mutate("threads.changePrivateMember", obj("channelId" to channel.id(), "userId" to model.ownId, "joined" to false)))
        reconcileRemoval(model, account, surface, close, channel.id(), !result.optBoolean("retainsAccess"), false)
    }
}
