/*
 * Builds the scrollable body of the "Add to message" menu, with entries for photos and videos,
 * files, hidden text, text formatting and polls. Every entry goes through
 * chatPageContentAttachmentAction with the same surface, attachmentMenu, attachmentSequence and
 * opened values. Most handlers close the menu by setting attachmentMenu to false. The picker
 * entries run their launch through chatPageContentLaunchAttachmentSelection, and the hidden-text
 * entry writes through the spoiler binding and then rebases mention offsets.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatPageAttachmentMenu(
    private val model: InoriModel,
    private val surface: MessageCollectionSurface,
    private val attachmentMenu: MutableState<Boolean>,
    private val photos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val attachment: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val snapshot: ComposerSpoilerBinding.Snapshot?,
    private val edit: ComposerSpoilerEdit?,
    private val attachmentSequence: MutableLongState,
    private val opened: Long,
    private val binding: ComposerSpoilerBinding,
    private val spoilerBinding: ComposerSpoilerBinding,
    private val formattingHelp: MutableState<Boolean>,
    private val createPoll: MutableState<Boolean>,
    private val attachmentRequest: MutableState<((List<Uri>) -> Unit)?>,
    private val composerFocus: FocusRequester
) {
    @Composable
    operator fun invoke(dialogScope: ColumnScope) {
        // The column scrolls so every entry stays reachable when the menu is taller than its
        // space, and rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                model.t("添加到消息", "Add to message"),
                modifier = Modifier.padding(20.dp),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            val photosClick = remember(surface, model, attachmentMenu, photos) {
                {
                    // The picker launch is passed as a block, not run directly, so it happens
                    // inside chatPageContentLaunchAttachmentSelection, which also receives
                    // attachmentRequest and attachmentMenu.
                    chatPageContentLaunchAttachmentSelection(
                        surface,
                        model,
                        attachmentRequest,
                        attachmentMenu
                    ) {
                        // ImageAndVideo limits the system photo picker to images and videos, and
                        // the launcher's result is a list, so several items can come back.
                        photos.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageAndVideo
                            )
                        )
                        Unit
                    }
                }
            }
            chatPageContentAttachmentAction(
                surface = surface,
                attachmentMenu = attachmentMenu,
                attachmentSequence = attachmentSequence,
                opened = opened,
                icon = InoriIcons.photoLibrary,
                label = model.t("照片与视频", "Photos & videos"),
                onClick = photosClick
            )
            val filesClick = remember(surface, model, attachmentMenu, attachment) {
                {
                    chatPageContentLaunchAttachmentSelection(
                        surface,
                        model,
                        attachmentRequest,
                        attachmentMenu
                    ) {
                        attachment.launch(arrayOf("*/*"))
                        Unit
                    }
                }
            }
            chatPageContentAttachmentAction(
                surface = surface,
                attachmentMenu = attachmentMenu,
                attachmentSequence = attachmentSequence,
                opened = opened,
                icon = InoriIcons.attachFile,
                label = model.t("文件", "Files"),
                onClick = filesClick
            )
            val snapshot = snapshot
            val edit = edit
            // The hidden-text entry appears only when markup is on, a snapshot and an edit both
            // exist, and the composer still holds the snapshot's text, so the edit is never
            // offered against stale text.
            if (model.structuredMessageMarkup && snapshot != null && edit != null && model.composer == snapshot.text) {
                // A collapsed selection offers inserting new hidden text, and a non-empty
                // selection offers hiding it.
                val editLabel = if (snapshot.selection.collapsed) {
                    model.t("插入隐藏内容", "Insert hidden text")
                } else {
                    model.t("隐藏选中文字", "Hide selected text")
                }
                val onEdit = remember(
                    surface,
                    attachmentMenu,
                    attachmentSequence,
                    opened,
                    binding,
                    spoilerBinding,
                    model,
                    snapshot,
                    edit
                ) {
                    onEdit@{
                        // The remembered lambda can run after state has moved on, so it checks
                        // everything again: the surface is current, the menu is open in the same
                        // session that was opened, binding is the spoiler binding, markup is on
                        // and the composer text is unchanged. If any check fails, the click does
                        // nothing.
                        if (!surface.current() || !attachmentMenu.value || attachmentSequence.longValue != opened || binding !== spoilerBinding || !model.structuredMessageMarkup || model.composer != snapshot.text
                        ) {
                            return@onEdit
                        }
                        // If the binding has no write function, the click is ignored and the menu
                        // stays open.
                        val write = binding.write ?: return@onEdit
                        // If the write reports failure, mentions are left untouched and the menu
                        // stays open.
                        if (!write(
                                snapshot,
                                edit.text,
                                edit.selection
                            )
                        ) {
                            return@onEdit
                        }
                        // delta is the net change in length. For example, replacing range 5 to 8
                        // (3 characters) with 10 inserted characters gives a delta of 7, so a
                        // mention starting at 12 moves to 19.
                        val delta =
                            edit.inserted - (edit.end - edit.start)
                        // Keep mentions before the edit, shift those after it and drop ones crossing its bounds.
                        val updatedMentions =
                            model.mentions.mapNotNull { mention ->
                                val mentionEnd =
                                    mention.start + mention.label.length
                                when {
                                    // This case is checked first, so a mention that ends exactly
                                    // where an insertion happens keeps its position.
                                    mentionEnd <= edit.start -> mention
                                    mention.start >= edit.end -> mention.copy(
                                        start = mention.start + delta
                                    )

                                    // A mention that lies wholly inside the edited range is kept
                                    // and moved two positions right, not by delta.
                                    mention.start >= edit.start && mentionEnd <= edit.end -> mention.copy(
                                        start = mention.start + 2
                                    )

                                    else -> null
                                }
                            }
                        // The list is cleared and refilled in place, so model.mentions stays the
                        // same list object.
                        model.mentions.clear()
                        model.mentions.addAll(updatedMentions)
                        // The menu closes and the composer takes focus only after a successful
                        // write.
                        attachmentMenu.value = false
                        composerFocus.requestFocus()
                        Unit
                    }
                }
                chatPageContentAttachmentAction(
                    surface = surface,
                    attachmentMenu = attachmentMenu,
                    attachmentSequence = attachmentSequence,
                    opened = opened,
                    icon = InoriIcons.edit,
                    label = editLabel,
                    onClick = onEdit
                )
            }
            if (model.structuredMessageMarkup) {
                // Keyed only on the two states it writes, this handler closes the menu and then
                // opens formatting help.
                val onFormat = remember(attachmentMenu, formattingHelp) {
                    {
                        attachmentMenu.value = false
                        formattingHelp.value = true
                        Unit
                    }
                }
                chatPageContentAttachmentAction(
                    surface = surface,
                    attachmentMenu = attachmentMenu,
                    attachmentSequence = attachmentSequence,
                    opened = opened,
                    icon = InoriIcons.edit,
                    label = model.t("文字格式", "Text formatting"),
                    onClick = onFormat
                )
            }
            // The poll entry is shown only when pollCreationAllowed(model) is true, and its
            // handler closes the menu and sets createPoll.
            if (pollCreationAllowed(model)) {
                val onPoll = remember(attachmentMenu, createPoll) {
                    {
                        attachmentMenu.value = false
                        createPoll.value = true
                        Unit
                    }
                }
                chatPageContentAttachmentAction(
                    surface = surface,
                    attachmentMenu = attachmentMenu,
                    attachmentSequence = attachmentSequence,
                    opened = opened,
                    icon = InoriIcons.graphicEq,
                    label = model.t("创建投票", "Create poll"),
                    onClick = onPoll
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
