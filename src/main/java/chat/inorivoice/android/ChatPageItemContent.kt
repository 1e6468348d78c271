/*
 * Renders one chat message row in a lazy list: an optional day separator, an optional reply
 * preview, then a swipeable, long-pressable row. That row holds the avatar, header, body, link
 * previews, poll, inline translation, attachments, reactions and a reply-count button. The class
 * captures shared screen state once, and invoke is called per item with the list index. Callbacks
 * are wrapped in remember, so each lambda is reused until its keyed inputs change. Selection,
 * translation, attachment-refresh and image-preview state are handed to helper composables, which
 * read and write them.
 */
package chat.inorivoice.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Holds state shared by every row; items supplies the message at an index, while model supplies
 * the neighbouring message, user lookups, names and localized labels.
 */
internal class ChatPageItemContent(
    private val items: List<JSONObject>,
    private val model: InoriModel,
    private val messageActions: MessageCollectionSurface,
    private val selected: MutableState<JSONObject?>,
    private val listState: LazyListState,
    private val translations: SnapshotStateMap<Int, InlineMessageTranslation>,
    private val chatCommunity: Int,
    private val translationScope: CoroutineScope,
    private val refreshingAttachments: MutableState<Set<Int>>,
    private val autoRefreshedAttachments: MutableSet<Int>,
    private val imagePreviewOrigin: MutableState<Triple<Int, Int, Int>?>,
    private val imagePreview: MutableState<String?>,
) {

    private fun closeMessageActions() {
        selected.value = null
    }

    /**
     * The index must be valid for items, since items[index] throws on an out-of-range index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The neighbour is read from model.messages at index - 1; getOrNull yields null at index
        // 0, which always forces a date separator there.
        val previous = model.messages.getOrNull(index - 1)
        // Days are compared as yyyy-MM-dd strings of createdAt in the default time zone, so 23:59
        // and 00:01 on the next day differ and show a separator; a missing createdAt reads as 0.
        val showDate = previous == null ||
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(previous.optLong("createdAt"))) !=
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(row.optLong("createdAt")))
        // Grouped rows drop the avatar and name header and use tighter vertical padding.
        val grouped = canGroupMessages(previous, row)
        // Day separator whenever the calendar day changes from the previous message
        if (showDate) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Both dividers take equal weight, so the date label sits centered between them.
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text(
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(row.optLong("createdAt"))),
                    modifier = Modifier.padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                HorizontalDivider(modifier = Modifier.weight(1f))
            }
        }

        val hasReply = hasReplyPreview(row)
        if (hasReply) {
            ReplyPreview(model, row, modifier = Modifier.padding(start = 35.dp, end = 16.dp))
        }

        // The same label serves the accessibility action and the long-click description.
        val openMessageActionsLabel = model.t("打开消息操作", "Open message actions")
        val replyMessageId = row.id()
        // Keyed on model and row, so the swipe callback is rebuilt only when the message changes.
        val replyMessage = remember(model, row) { { openReply(model, row) } }
        val openActions = remember(messageActions, model, row, selected) {
            { openMessageActions(row, model, messageActions, selected) }
        }
        // Has no keys because closeMessageActions captures nothing from this row.
        val clearActions = remember { { closeMessageActions() } }

        // For vertical padding, a reply preview above sets the top to 0. Otherwise grouped rows
        // get 3dp top and bottom and ungrouped rows get 9dp, so two grouped messages sit 6dp
        // apart.
        Row(
            modifier = Modifier.fillMaxWidth().replySwipe(replyMessageId, replyMessage)
                .semantics {
                    // Gives screen-reader users the same action as a long press; returning true
                    // reports the action as handled.
                    customActions = listOf(
                        CustomAccessibilityAction(openMessageActionsLabel) {
                            openMessageActions(row, model, messageActions, selected)
                            true
                        },
                    )
                }
                .combinedClickable(
                    onLongClickLabel = openMessageActionsLabel,
                    onLongClick = openActions,
                    onClick = clearActions,
                )
                .background(
                    if (row.id() == model.messageJumpId) {
                        // Only the message whose id equals model.messageJumpId is highlighted;
                        // every other row stays transparent.
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        Color.Transparent
                    },
                )
                .padding(
                    start = 16.dp,
                    top = if (hasReply) 0.dp else if (grouped) 3.dp else 9.dp,
                    end = 16.dp,
                    bottom = if (grouped) 3.dp else 9.dp,
                ),
            verticalAlignment = Alignment.Top,
        ) {
            if (grouped) {
                // Matches the 38dp avatar width, keeping grouped content aligned with the first
                // message of the group.
                Spacer(Modifier.width(38.dp))
            } else {
                Box(modifier = Modifier.clickable { openProfile(model, row) }) {
                    // The avatar and profile both come from the row's userId.
                    Avatar(model, model.user(row.id("userId")), 38)
                }
            }
            Column(modifier = Modifier.padding(start = 12.dp).weight(1f), horizontalAlignment = Alignment.Start) {
                if (!grouped) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            model.name(row.id("userId")),
                            color = memberNameColor(model, row.id("userId"), chatCommunity),
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                        Text(
                            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(row.optLong("createdAt"))),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(start = 8.dp),
                        )
                    }
                }
                ForwardedMessageLabel(model, row)
                // An absent or blank forumTitle adds nothing to the layout.
                if (row.s("forumTitle").isNotBlank()) {
                    Text(
                        row.s("forumTitle"),
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                    )
                }
                // The text body is hidden only when a poll exists and polls are supported;
                // otherwise the content is shown even on poll messages.
                if (row.optJSONObject("poll") == null || !pollsSupported(model)) {
                    SpoilerMessage(model, row.id(), row.s("content").ifEmpty { row.optJSONObject("forwarded")?.s("content").orEmpty() }, Modifier.padding(top = 3.dp))
                }
                // Link previews need a metadata array and are skipped on poll messages.
                if (row.optJSONArray("metadata") != null && row.optJSONObject("poll") == null) {
                    val previewMessageActions = remember(messageActions, model, row) {
                        { openLinkPreviews(row, model, messageActions) }
                    }
                    ChatLinkPreviews(model, row, previewMessageActions)
                }
                val poll = row.optJSONObject("poll")
                if (poll != null) {
                    val pollMessageId = row.id()
                    // derivedStateOf re-runs isPollVisible as the list scrolls but triggers
                    // recomposition only when the boolean flips. It is keyed on the list state and
                    // message id.
                    val pollVisible by remember(listState, pollMessageId) {
                        derivedStateOf { isPollVisible(listState, row) }
                    }
                    MessagePoll(model, row, pollVisible)
                }
                // A cached translation is only shown while it still matches the current content
                val execution = translations[row.id()]
                    ?.takeIf { it.source == row.s("content") && model.canSafelyTranslate(it.source) }
                // execution is null when no translation is cached or the cached source no longer
                // matches the content, so the card disappears after an edit.
                if (execution != null) {
                    val translateInline = remember(
                        messageActions,
                        model,
                        selected,
                        translations,
                        translationScope,
                        row,
                        execution,
                    ) {
                        {
                            runTranslation(
                                row,
                                execution,
                                model,
                                translations,
                                translationScope,
                                messageActions,
                                selected,
                            )
                        }
                    }
                    // Keyed on the specific execution, so a replaced translation gets a fresh
                    // removal callback.
                    val removeTranslation = remember(translations, row, execution) {
                        { hideTranslation(translations, row, execution) }
                    }
                    InlineMessageTranslationCard(
                        model,
                        execution,
                        translateInline,
                        removeTranslation,
                    )
                }
                // An entry may wrap the real file under "file"; otherwise the entry itself is
                // treated as the file.
                (rows(row, "files") + row.optJSONObject("forwarded")?.rows("attachments").orEmpty()).forEach { rawAttachment ->
                    val directAttachment = rawAttachment.optJSONObject("file") ?: rawAttachment
                    val url = fileUrl(directAttachment)
                    // Combines message id, file id and name. For example, message 5 with file 9
                    // named a.png gives "5:9:a.png", so spoiler state is tracked separately for
                    // each attachment of each message.
                    val attachmentKey = "${row.id()}:${directAttachment.id()}:${directAttachment.s("name")}"
                    // The spoiler label uses originalName, with name passed as the fallback
                    // argument.
                    SpoilerAttachment(
                        model,
                        attachmentKey,
                        MessageSpoilers.attachment(
                            directAttachment.s("originalName", directAttachment.s("name")),
                        ),
                    ) {
                        AttachmentContent(
                            directAttachment,
                            row,
                            model,
                            url,
                            messageActions,
                            refreshingAttachments,
                            autoRefreshedAttachments,
                            selected,
                            imagePreviewOrigin,
                            imagePreview,
                        )
                    }
                }
                MessageReactions(model, row)
                // optInt yields 0 when replyCount is missing, so the button only appears for
                // messages with at least one reply.
                if (row.optInt("replyCount") > 0) {
                    // The callback opens the replies for this message and is rebuilt only when
                    // model or row changes.
                    val onClickLabel = remember(model, row) { { openReplies(model, row) } }
                    TextButton(
                        onClick = onClickLabel,
                    ) {
                        ReplyCount(row, model)
                    }
                }
            }
        }
    }
}
