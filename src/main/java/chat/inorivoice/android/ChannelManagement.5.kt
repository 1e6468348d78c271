/*
 * Shows the channel settings dialog, which either creates a channel or edits an existing one, plus
 * a name-confirmed delete dialog; the channel's permissions (ChannelPermissions) open from it too.
 * The editor and delete dialog each take their busy, committed and error state from
 * rememberManagementEdit and run their RPC calls (channels.add, channels.update, channels.reorder,
 * channels.delete) through edit.perform. The editor passes its valid() check into both child
 * dialogs as their stillCurrent, so if the shown channel goes stale, any of the three dialogs
 * dismisses the editor. Saving an existing channel always updates its details first and only then
 * moves it to another category, and extra flags record how far a failed save got.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.coroutines.cancellation.CancellationException

import org.json.JSONArray
import org.json.JSONObject

private data class ChannelThreadDraft(
    val name: String,
    val archived: Boolean,
    val private: Boolean = false,
    val archivedAt: Long = 0,
    val lastActivityAt: Long = 0,
    val createdBy: Int = 0,
    val lastActivityUser: Int = 0,
)

/**
 * Editable copy of one forum tag, built from the channel's forumTags rows and sent back as JSON on
 * save.
 */
data class ForumTagDraft(
    val id: String,
    val name: String,
    val requiresApproval: Boolean,
) {
    /**
     * Writes requiresApproval under the "moderated" key, the same key ChannelEditor reads when it
     * builds drafts, so a tag that is loaded and saved unchanged keeps its flag.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("moderated", requiresApproval)
}

private enum class ThirdPartyAuthorization { Bot, WebHook }

/**
 * A channel id of 0 means a new channel is being created: the type chips appear and the private
 * switch, slow mode and forum settings are hidden.
 */
@Composable
fun ChannelEditor(
    m: InoriModel,
    ch: JSONObject,
    stillCurrent: () -> Boolean = { true },
    close: () -> Unit,
) {
    val chId = id(ch)
    // A new channel has id 0, so its category goes into the key and creating in different
    // categories gives separate edit states: id 0 in category 7 gives "channel:0:7", while channel
    // 12 gives "channel:12:0".
    val managementKey = "channel:${chId}:${if (chId == 0) id(ch, "categoryId") else 0}"
    val edit = rememberManagementEdit(m, managementKey)
    // Actions only run while the editor still belongs to the channel being shown.
    fun valid(): Boolean {
        // A caller that still matches lets the action go ahead at once.
        if (stillCurrent()) return true
        // Otherwise the edit state is dismissed with an empty action and the user is told to
        // reopen, so the caller's action does not run.
        edit.dismiss {}
        m.message = m.t("频道已变化，请重新打开。", "The channel changed. Please reopen it.")
        return false
    }
    // Every draft field is keyed on edit, so when rememberManagementEdit returns a different edit
    // object, the drafts are rebuilt from ch.
    var name by remember(edit) { mutableStateOf(s(ch, "name")) }
    var topic by remember(edit) { mutableStateOf(s(ch, "topic")) }
    var type by remember(edit) { mutableStateOf(s(ch, "type", "TEXT")) }
    // A channel with a privateDiscussion object is a private thread. It always counts as private,
    // and its switch is shown on and locked.
    val threadPrivate = ch.optJSONObject("privateDiscussion") != null
    var private by remember(edit) { mutableStateOf(ch.optBoolean("private") || threadPrivate) }
    var slow by remember(edit) { mutableStateOf(ch.optInt("slowModeSeconds").toString()) }
    var forumRequireTag by remember(edit) { mutableStateOf(ch.optBoolean("forumRequireTag")) }
    // Tags keep the server's order, and every tag needs a non-blank name before Save is enabled.
    val forumTags = remember(edit) {
        mutableStateListOf<ForumTagDraft>().apply {
            addAll(rows(ch, "forumTags").map { ForumTagDraft(s(it, "id"), s(it, "name"), it.optBoolean("moderated")) })
        }
    }
    val category = remember(edit) { mutableIntStateOf(id(ch, "categoryId")) }
    // These flags track the two-step save. detailsSaved is set after the details patch,
    // categoryMoveFinished after the optional move, refreshMovedCategory after a move is sent, and
    // requireEditorClose blocks further saves once the channel changed in the middle of a move.
    var detailsSaved by remember(edit) { mutableStateOf(false) }
    val categoryMoveFinishedState = remember(edit) { mutableStateOf(false) }
    var categoryMoveFinished by categoryMoveFinishedState
    val refreshMovedCategory = remember(edit) { mutableStateOf(false) }
    val requireEditorCloseState = remember(edit) { mutableStateOf(false) }
    var requireEditorClose by requireEditorCloseState
    var showDelete by remember(edit) { mutableStateOf(false) }
    var showPermissions by remember(edit) { mutableStateOf(false) }
    // The dialog can't be dismissed from outside while a request is running.
    val onDismiss: () -> Unit = {
        if (!edit.busy) edit.dismiss(close)
    }
    FixedSurfaceDialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.heightIn(max = 650.dp).imePadding().verticalScroll(rememberScrollState()).padding(18.dp),
        ) {
            Text(m.t("频道设置", "Channel settings"), fontSize = 24.sp)
            OutlinedTextField(name, { name = it }, enabled = !edit.busy && !edit.committed, modifier = Modifier.fillMaxWidth(), label = { Text(m.t("频道名称", "Channel name")) })
            OutlinedTextField(topic, { topic = it }, enabled = !edit.busy && !edit.committed, modifier = Modifier.fillMaxWidth(), label = { Text(m.t("话题", "Topic")) })
            // The type can only be chosen when creating. An existing channel keeps its type, and
            // that type decides whether the forum settings appear.
            if (id(ch) == 0) Row {
                listOf("TEXT", "VOICE", "FORUM").forEach {
                    FilterChip(type == it, { type = it }, { Text(it) }, Modifier.padding(end = 6.dp), enabled = !edit.busy && !edit.committed)
                }
            }
            Text(m.t("所属分类", "Category"), Modifier.padding(top = 12.dp))
            // Only categories of the current community are offered. Category id 0 means none has
            // been picked, and Save stays disabled until one is.
            LazyRow { items(m.categories.filter { id(it, "communityId") == m.community }) { c -> FilterChip(category.intValue == id(c), { category.intValue = id(c) }, { Text(s(c, "name")) }, Modifier.padding(end = 6.dp), enabled = !edit.busy && !edit.committed) } }
            // The switch is disabled for private threads, so private never changes for them. The
            // save also leaves the private key out in that case.
            if (id(ch) != 0) SwitchRow(m.t("私密频道", "Private channel"), private || threadPrivate, !threadPrivate && !edit.busy && !edit.committed) { private = it }
            if (threadPrivate) Text(m.t("私密讨论串不能改为公开频道。请在讨论串管理中调整成员。", "Private discussions cannot become public channels. Manage their members in discussion settings."), style = MaterialTheme.typography.bodySmall)
            if (id(ch) != 0) {
                // Only digits are kept, capped at five characters, so the field holds at most
                // 99999. Save then also needs the value to be 0..21600, and an empty field turns
                // into -1, which disables Save.
                OutlinedTextField(slow, { slow = it.filter { c -> c.isDigit() }.take(5) }, enabled = !edit.busy && !edit.committed, label = { Text(m.t("慢速模式", "Slow mode")) })
                Text(m.t("最多 21600 秒。管理者不受限制，讨论串独立计时。", "Up to 21600 seconds. Moderators bypass it. Each thread has its own timer."))
                if (type == "FORUM") {
                    SwitchRow(m.t("发帖必须选择标签", "Require tags for new posts"), forumRequireTag, !edit.busy && !edit.committed) { forumRequireTag = it }
                    ForumTagsEditor(m, forumTags, enabled = !edit.busy && !edit.committed)
                }
            }
            if (edit.busy) BusyBar(Modifier.fillMaxWidth())
            // The message shows how far a failed save got. A stale channel during a move comes
            // first, then details saved but the move not done, then a change committed but the
            // refresh failing, and otherwise the raw error.
            if (edit.error.isNotEmpty()) Text(when {
                requireEditorClose -> m.t(
                    "频道设置已保存，频道或目标分类已变化。请关闭后重新打开。",
                    "Channel settings were saved. The channel or destination category changed. Close and reopen the editor.",
                )
                detailsSaved && !categoryMoveFinished -> m.t(
                    "频道设置已保存。请刷新后重试移动。",
                    "Channel settings were saved. Refresh and retry the move.",
                )
                edit.committed -> m.t("修改已保存，刷新失败。请重试完成。", "Changes were saved, but refresh failed. Retry to finish.")
                else -> edit.error
            }, color = MaterialTheme.colorScheme.error)
            // Both payloads are built on every click. details sends private only when it differs
            // from the loaded value and the channel isn't a private thread, and sends the forum
            // fields only for FORUM. create carries only name, type and category, so the topic is
            // not sent when creating.
            Button(
                onClick = {
                    val targetCategory = category.intValue
                    val details = obj(
                        "channelId" to id(ch),
                        "name" to name.trim(),
                        "topic" to topic,
                        "slowModeSeconds" to (slow.toIntOrNull() ?: 0),
                    )
                    if (!threadPrivate && private != ch.optBoolean("private")) details.put("private", private)
                    if (type == "FORUM") {
                        details.put("forumTags", JSONArray(forumTags.map { it.toJson() }))
                        details.put("forumRequireTag", forumRequireTag)
                    }
                    val create = obj(
                        "name" to name.trim(),
                        "type" to type,
                        "categoryId" to targetCategory,
                    )
                    if (valid()) edit.perform {
                        // Creation is a single channels.add, and the dialog closes after it.
                        if (id(ch) == 0) {
                            AddChannelRequest(m, create)()
                        } else {
                            // The whole block runs again on a retry, so a "Retry move" sends the
                            // details patch again before the move.
                            UpdateChannelRequest(m, details)()
                            detailsSaved = true
                            // The move is only sent when the chosen category differs from the one
                            // the channel was loaded with.
                            if (targetCategory != id(ch, "categoryId")) {
                                // This re-check comes between the two requests. If the channel
                                // changed, the saved details stay, requireEditorClose locks Save,
                                // and the throw leaves categoryMoveFinished false.
                                if (!stillCurrent()) {
                                    requireEditorClose = true
                                    throw IllegalStateException(
                                        m.t("频道或目标分类已变化", "The channel or destination category changed")
                                    )
                                }
                                MoveChannelRequest(m, targetCategory, ch, refreshMovedCategory, edit, stillCurrent, categoryMoveFinishedState, requireEditorCloseState)()
                            }
                            // This is reached only when the details were saved and any move
                            // succeeded. The retry states in the error text and button label
                            // depend on it.
                            categoryMoveFinished = true
                        }
                        m.message = m.t("频道已更新", "Channel updated")
                        // Closing happens inside perform, so it only happens when every request in
                        // the block succeeded.
                        close()
                    }
                },
                enabled = !edit.busy && !requireEditorClose && name.isNotBlank() && category.intValue != 0 &&
                    (id(ch) == 0 || (slow.toIntOrNull() ?: -1) in 0..21600) &&
                    forumTags.none { it.name.isBlank() },
            ) {
                // The label follows the same flags as the error text. It reads "Retry" after a
                // committed change whose refresh failed, "Retry move" after a partial save, and
                // "Save" otherwise.
                Text(when {
                    edit.committed -> m.t("重试", "Retry")
                    detailsSaved && !categoryMoveFinished -> m.t("重试移动", "Retry move")
                    else -> m.t("保存", "Save")
                })
            }
            if (id(ch) != 0) {
                // The permission is checked again at click time, next to valid(), because it may
                // change between composition and the click.
                if (m.can("MANAGE_CHANNEL_PERMISSIONS")) TextButton(onClick = { if (valid() && m.can("MANAGE_CHANNEL_PERMISSIONS")) showPermissions = true }, enabled = !edit.busy && !edit.committed) { Text(m.t("权限", "Permissions")) }
                TextButton(onClick = { if (valid()) showDelete = true }, enabled = !edit.busy && !edit.committed) { Text(m.t("删除", "Delete"), color = MaterialTheme.colorScheme.error) }
            }
            TextButton(onClick = { edit.dismiss(close) }, enabled = !edit.busy) { Text(m.t("取消", "Cancel")) }
        }
    }
    // Passing ::valid as stillCurrent makes the permissions dialog dismiss this editor when the
    // channel goes stale. Hiding the dialog also requires the channel to still match.
    if (showPermissions) ChannelPermissions(m, ch, current = ::valid) { if (valid()) showPermissions = false }
    // close runs after a successful delete and closes the editor too. dismiss only hides the
    // delete dialog, and both check valid() first.
    if (showDelete) ChannelDeleteDialog(m, ch, ::valid, { if (valid()) close() }) { if (valid()) showDelete = false }
}

/**
 * Deletes a channel once the user has typed its exact name, then moves the selection to another
 * text channel.
 */
@Composable
private fun ChannelDeleteDialog(
    m: InoriModel,
    ch: JSONObject,
    stillCurrent: () -> Boolean,
    close: () -> Unit,
    dismiss: () -> Unit,
) {
    // The key is separate from the editor's, so the delete dialog's busy and error state don't mix
    // with the settings edit.
    val edit = rememberManagementEdit(m, "channel:${id(ch)}:delete")
    var name by remember(edit) { mutableStateOf("") }
    var mismatch by remember(edit) { mutableStateOf(false) }
    // The check below compares without trimming and is case-sensitive, so the typed text has to
    // match the stored name character for character.
    val expected = s(ch, "name")
    // Keep Compose's dialog action wrappers non-null.
    val onDismiss: () -> Unit = {
        if (!edit.busy) edit.dismiss(dismiss)
    }
    FixedSurfaceDialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(m.t("删除频道", "Delete channel"), fontSize = 24.sp)
            Text(m.t("输入频道名称 $expected。导出功能只保留有效附件和用户自己的消息。", "Type channel name $expected. Export keeps valid attachments and only the user's own messages."))
            OutlinedTextField(name, { name = it }, enabled = !edit.busy && !edit.committed, label = { Text(m.t("频道名称", "Channel name")) })
            if (edit.busy) BusyBar()
            if (mismatch) Text(m.t("频道名称不匹配", "Channel name does not match"), color = MaterialTheme.colorScheme.error)
            if (edit.error.isNotEmpty()) Text(
                if (edit.committed) m.t("频道已删除，刷新失败。", "The channel was deleted, but refresh failed.")
                else edit.error,
                color = MaterialTheme.colorScheme.error,
            )
            Button(
                onClick = deleteDialogConfirm@{
                    // A mismatch only sets an error, and no request is sent.
                    mismatch = name != expected
                    if (mismatch) return@deleteDialogConfirm
                    // The steps below run only once channels.delete has finished and the structure
                    // is reloaded, so after a failure the selection and message list stay as they are.
                    edit.perform {
                        channelDeleteAction(edit, m, {
                            // Picks the remaining channel of this community with the lowest position,
                            // skipping voice channels and this channel object itself. With positions 3
                            // (TEXT), 1 (VOICE) and 5 (FORUM), the channel at 3 is chosen. If none is
                            // left, 0 is stored.
                            m.channel = m.channels.asSequence()
                                .filter { it !== ch && id(it, "communityId") == m.community && it.optString("type") != "VOICE" }
                                .minByOrNull { id(it, "position") }
                                ?.let { id(it) }
                                ?: 0
                            // The deleted channel's messages are dropped so they no longer appear under
                            // the new selection.
                            m.messages = emptyList()
                            m.message = m.t("频道已删除", "Channel deleted")
                            close()
                        }, ch, stillCurrent)
                    }
                },
                enabled = !edit.busy,
            ) { Text(m.t("删除", "Delete"), color = MaterialTheme.colorScheme.error) }
            TextButton(onClick = { edit.dismiss(dismiss) }, enabled = !edit.busy) { Text(m.t("取消", "Cancel")) }
        }
    }
}

/**
 * Returns true when the draft tags differ from the original array. It compares position by
 * position, so the same tags in a different order, e.g. [a, b] against [b, a], count as changed,
 * as do any difference in length or a missing object at some index.
 */
private fun forumTagsChanged(original: JSONArray, drafts: List<ForumTagDraft>): Boolean {
    if (original.length() != drafts.size) return true
    drafts.forEachIndexed { index, draft ->
        val source = original.optJSONObject(index) ?: return true
        if (draft.id != s(source, "id") ||
            draft.name != s(source, "name") ||
            draft.requiresApproval != source.optBoolean("requiresApproval")
        ) return true
    }
    return false
}
