/*
 * Renders the action menu for one selected message and sends each choice to a small handler below.
 * Most handlers first check that the message is still current through menuCurrent or
 * currentMessage, then act through the model or a state holder passed in, and only then close the
 * menu by setting selectedMessage to null. A handler that returns early leaves the menu open. The
 * copy handlers report a failure through clipboardError, which the menu shows under the copy
 * actions. Some actions do not run themselves: they store an id or message in state
 * (reactionMessageId, reminderMessageId, deletingMessage) and leave the rest to code that reads
 * that state.
 */
package chat.inorivoice.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// MARK: - Message Actions

@Composable
internal fun MessageActionMenu(
    model: InoriModel,
    message: JSONObject,
    surface: MessageCollectionSurface,
    selectedMessage: MutableState<JSONObject?>,
    reactionMessageId: MutableIntState,
    copyText: String,
    context: Context,
    clipboardError: MutableState<String?>,
    refreshingAttachments: MutableState<Set<Int>>,
    translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    translationScope: CoroutineScope,
    openForward: (JSONObject) -> Unit,
    reminderMessageId: MutableIntState,
    deleteSequence: MutableLongState,
    deletingMessage: MutableState<JSONObject?>
    ) {
        // The column is capped at 620dp. The inner action column takes weight(1f) and scrolls, so
        // the header, reaction row and reply row stay fixed while only the action list scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp)
            ) {
                Text(
                    model.t("消息操作", "Message actions"),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f).semantics { heading() }
                )
                // Closing clears the selection only if it still holds this exact message object,
                // so a stale menu cannot dismiss a newer selection.
                IconButton(
                    onClick = { clearSelectedIfCurrent(message, selectedMessage) },
                ) { MessageActionsCloseIcon(model) }
            }
            // Computed once and used twice: it shows or hides both the quick reaction row and the
            // React button.
            val canReact = model.canReactToMessages(message.id("channelId"))
            if (canReact) {
                LazyRow(
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The quick reactions are fixed at five. Each item gets the whole list plus
                    // its index, so index 2 means the third emoji in this list.
                    val reactions = listOf("👍", "❤️", "😂", "🎉", "👀")
                    items(reactions.size) { index -> ReactionItem(reactions, surface, model, message, selectedMessage, index) }
                }
            }
            Row(
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
            ) {
                // The button is disabled while postingRestriction is non-null. replyToMessage
                // checks it again because the restriction can change between composition and the
                // click.
                TextButton(
                    onClick = { replyToMessage(model, message, surface, selectedMessage) },
                    enabled = model.postingRestriction() == null,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                ) { ReplyButtonContent(model) }
                if (canReact) {
                    TextButton(
                        onClick = {
                            if (menuCurrent(message, model, surface, selectedMessage)) {
                                // Sets the message id before clearing the selection, handing the
                                // reaction choice over through reactionMessageId rather than
                                // reacting here.
                                reactionMessageId.intValue = message.id()
                                selectedMessage.value = null
                            }
                        },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    ) { ReactButtonContent(model) }
                }
            }
            HorizontalDivider()
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top
            ) {
                // A blank copyText hides both the preview (at most two lines, ellipsized) and the
                // Copy text action.
                if (copyText.isNotBlank()) {
                    Text(
                        copyText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.contentCopy, model.t("复制文字", "Copy text")
                    ) { copyMessageText(model, context, message, selectedMessage, clipboardError) }
                }
                // Shown only when at least one file row has a non-blank _accessToken. A message
                // whose files all lack one gets no refresh action.
                if (message.rows("files").any { it.s("_accessToken").isNotBlank() }) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.refresh, model.t("刷新附件", "Refresh attachments")
                    ) { refreshMessageAttachments(message, model, surface, refreshingAttachments, selectedMessage) }
                }
                // The link action appears only when publicMessageLink returns non-null for this
                // channel and message id.
                publicMessageLink(message.id("channelId"), message.id())?.let { link ->
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.link, model.t("复制消息链接", "Copy message link")
                    ) { copyMessageLink(context, link, model, selectedMessage, clipboardError) }
                }
                // Set by copyMessageText or copyMessageLink when the clipboard call throws. Those
                // handlers then leave the selection in place, so the error shows inside this
                // still-open menu.
                clipboardError.value?.let { error ->
                    Text(
                        error,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                // Offered only outside a thread view, for top-level messages (parentMessageId <=
                // 0) that have positive channel and message ids.
                if (model.thread == null && message.id("parentMessageId") <= 0 &&
                    message.id("channelId") > 0 && message.id() > 0
                ) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.mail, model.t("从此处标为未读", "Mark unread from here")
                    ) {
                        // The selection is cleared right after starting model.run, without waiting
                        // for the unread request to finish.
                        model.run(model.t("标记消息为未读", "Mark message as unread")) { markUnreadFrom(model, message) }
                        selectedMessage.value = null
                    }
                }
                MenuAction(
                    surface, model, message, selectedMessage, InoriIcons.forum, model.t("打开讨论串", "Open thread")
                ) { model.openThread(message); selectedMessage.value = null }
                // Translation needs non-blank content after plain() is applied. The two actions
                // differ only in the language tag passed: zh-Hans or en.
                if (plain(message.s("content")).isNotBlank()) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.translate, model.t("翻译成中文", "Translate to Chinese")
                    ) { translateMessage(model, translations, translationScope, surface, selectedMessage, message, "zh-Hans") }
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.translate, model.t("翻译成英文", "Translate to English")
                    ) { translateMessage(model, translations, translationScope, surface, selectedMessage, message, "en") }
                }
                if (model.forwardingSupported) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.reply, model.t("转发消息", "Forward message")
                    ) { forwardMessage(message, openForward, surface, model, selectedMessage) }
                }
                if (model.bookmarksSupported) {
                    // The label is chosen from bookmark membership at composition time. The click
                    // runs updateBookmark under a labelled model.run and closes the menu at once.
                    val isBookmarked = message.id() in model.bookmarks.ids
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.pushPin,
                        if (isBookmarked) model.t("取消保存", "Remove saved message") else model.t("保存消息", "Save message")
                    ) { model.run(model.t("更新消息书签", "Update message bookmark")) { updateBookmark(model, message) }; selectedMessage.value = null }
                }
                if (model.bookmarkRemindersSupported) {
                    // Only records the message id in reminderMessageId and closes. Choosing when
                    // to be reminded is driven by that state.
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.notificationsNone, model.t("稍后提醒我", "Remind me later")
                    ) { reminderMessageId.intValue = message.id(); selectedMessage.value = null }
                }
                // optBoolean gives false when pinned is missing. The same value drives the label
                // and is passed to toggleMessagePin, so the action matches what the label showed.
                val isPinned = message.optBoolean("pinned")
                // Pinning is limited to top-level messages in channels where the model grants pin
                // permission.
                if (message.id("parentMessageId") <= 0 && model.canPinMessages(message.id("channelId"))) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.pushPin,
                        if (isPinned) model.t("取消置顶", "Unpin") else model.t("置顶消息", "Pin message")
                    ) { toggleMessagePin(model, message, isPinned, surface, selectedMessage) }
                }
                if (model.canEditOwnMessage(message)) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.edit, model.t("编辑", "Edit")
                    ) { editMessage(message, model, surface, selectedMessage) }
                }
                if (model.canDeleteMessage(message)) {
                    MenuAction(
                        surface, model, message, selectedMessage, InoriIcons.delete, model.t("删除消息", "Delete message")
                    ) { deleteMessage(message, surface, model, deleteSequence, deletingMessage, selectedMessage) }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }

/**
 * Uses identity (===), not JSON equality, so only the same object instance counts as current.
 */
private fun clearSelectedIfCurrent(message: JSONObject, selectedMessage: MutableState<JSONObject?>) {
    if (selectedMessage.value === message) selectedMessage.value = null
}

private fun replyToMessage(
    model: InoriModel,
    message: JSONObject,
    surface: MessageCollectionSurface,
    selectedMessage: MutableState<JSONObject?>,
) {
    // Both conditions are checked again at click time. If either fails, reply stays unset and the
    // menu stays open.
    if (!menuCurrent(message, model, surface, selectedMessage) || model.postingRestriction() != null) return
    model.reply = message
    selectedMessage.value = null
}

private fun copyMessageText(
    model: InoriModel,
    context: Context,
    message: JSONObject,
    selectedMessage: MutableState<JSONObject?>,
    clipboardError: MutableState<String?>,
) {
    // Copies only if model.messages still has an entry with the same id and the same content. If
    // the message was edited or removed since the menu opened, it returns silently and the menu
    // stays open.
    model.messages.firstOrNull {
        it.id() == message.id() && it.s("content") == message.s("content")
    } ?: return
    try {
        // A failed system service cast or a failed setPrimaryClip call is caught as
        // RuntimeException. The selection is cleared only on success.
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val data = clipboardText(message, model)
        manager.setPrimaryClip(ClipData.newPlainText("Inori", data))
        selectedMessage.value = null
    } catch (_: RuntimeException) {
        clipboardError.value = model.t("无法复制消息文字，请重试。", "Could not copy message text. Try again.")
    }
}

private fun refreshMessageAttachments(
    message: JSONObject,
    model: InoriModel,
    surface: MessageCollectionSurface,
    refreshingAttachments: MutableState<Set<Int>>,
    selectedMessage: MutableState<JSONObject?>,
) {
    // A thin wrapper that reorders the arguments for refreshAttachments, which does the refresh
    // and any selection handling.
    refreshAttachments(model, surface, refreshingAttachments, selectedMessage, message)
}

private fun copyMessageLink(
    context: Context,
    link: String,
    model: InoriModel,
    selectedMessage: MutableState<JSONObject?>,
    clipboardError: MutableState<String?>,
) {
    try {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Uses a separate clip label from the text copy. On failure it sets its own error message
        // in the shared clipboardError.
        manager.setPrimaryClip(ClipData.newPlainText("Inori message", link))
        selectedMessage.value = null
    } catch (_: RuntimeException) {
        clipboardError.value = model.t("无法复制消息链接，请重试。", "Could not copy the message link. Try again.")
    }
}

private fun translateMessage(
    model: InoriModel,
    translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    scope: CoroutineScope,
    surface: MessageCollectionSurface,
    selectedMessage: MutableState<JSONObject?>,
    message: JSONObject,
    language: String,
) {
    // A thin wrapper around requestTranslation. The language argument is the tag chosen by the
    // menu item.
    requestTranslation(model, translations, scope, surface, selectedMessage, message, language)
}

private fun forwardMessage(
    message: JSONObject,
    openForward: (JSONObject) -> Unit,
    surface: MessageCollectionSurface,
    model: InoriModel,
    selectedMessage: MutableState<JSONObject?>,
) {
    // Checks currentMessage rather than menuCurrent. If the message is no longer current, nothing
    // opens and the menu stays.
    if (!currentMessage(surface, model, message)) return
    openForward(message)
    selectedMessage.value = null
}

private fun toggleMessagePin(
    model: InoriModel,
    message: JSONObject,
    isPinned: Boolean,
    surface: MessageCollectionSurface,
    selectedMessage: MutableState<JSONObject?>,
) {
    // Checks pin permission again at click time. The pin then runs through model.run with no
    // label, and the menu closes without waiting for it.
    if (!model.canPinMessages(message.id("channelId"))) return
    model.run { pinMessage(model, message, isPinned, surface) }
    selectedMessage.value = null
}

private fun editMessage(
    message: JSONObject,
    model: InoriModel,
    surface: MessageCollectionSurface,
    selectedMessage: MutableState<JSONObject?>,
) {
    // beginMessageEdit can refuse. The menu closes only when the message is current and the edit
    // actually began.
    if (!currentMessage(surface, model, message) || !model.beginMessageEdit(message)) return
    selectedMessage.value = null
}

private fun deleteMessage(
    message: JSONObject,
    surface: MessageCollectionSurface,
    model: InoriModel,
    deleteSequence: MutableLongState,
    deletingMessage: MutableState<JSONObject?>,
    selectedMessage: MutableState<JSONObject?>,
) {
    if (!currentMessage(surface, model, message)) return
    // Bumping the counter, for example from 4 to 5, makes each delete request a new state change.
    // Without it, a repeated request for the same JSONObject might go unnoticed, because setting
    // MutableState to the same instance under structural equality is not treated as a change.
    deleteSequence.longValue = deleteSequence.longValue + 1
    deletingMessage.value = message
    selectedMessage.value = null
}

private suspend fun markUnreadFrom(model: InoriModel, message: JSONObject) {
    // optString returns an empty string for a missing createdAt. Blank values go to model.fail
    // with an IllegalArgumentException instead of calling markUnread.
    val createdAt = message.optString("createdAt")
        .takeIf { it.isNotBlank() }
        ?: return model.fail(IllegalArgumentException())
    model.markUnread(message.id("channelId"), createdAt)
}
