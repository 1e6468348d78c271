/*
 * The chat page's message list and composer. The list shows the open channel's messages (with
 * "load earlier" on top while older pages exist), follows new messages, jumps to the message in
 * messageJumpId and marks the channel read at the bottom. A long press opens the action menu; the
 * menu hands reactions, reminders and deletions to the sheets here. The composer holds the reply
 * and edit bars, pending attachments, mention suggestions, typing and slow-mode lines, the add
 * menu, the emoji picker and the send button, which uploads pending files before sending.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Most local state is remembered with collection as key, so a new surface starts with no
 * selection, translations, open sheets or pending delete. The image and video previews, the
 * preview origin and deleteSequence have no key and survive a change of surface.
 */
@Composable
fun MessageList(
    m: InoriModel,
    collection: MessageCollectionSurface,
    channelId: Int,
    threadId: Int?,
    showComposer: Boolean,
    modifier: Modifier,
    onForward: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val selected = remember(collection) { mutableStateOf<JSONObject?>(null) }
    val translations = remember(collection) { mutableStateMapOf<Int, InlineMessageTranslation>() }
    // The effect is keyed on the translations map, so it is disposed and rebuilt whenever
    // collection yields a new map, and it is also disposed when the list leaves composition.
    DisposableEffect(translations) { TranslationJobsDisposable(translations) }
    val refreshingAttachments = remember(collection) { mutableStateOf(emptySet<Int>()) }
    // autoRefreshed is a plain set rather than snapshot state, so adding ids to it never triggers
    // recomposition.
    val autoRefreshed = remember(collection) { mutableSetOf<Int>() }
    val imagePreviewOrigin = remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }
    val imagePreview = remember { mutableStateOf<String?>(null) }
    val videoPreview = remember { mutableStateOf<String?>(null) }
    val reactionMessageId = remember(collection) { mutableIntStateOf(0) }
    val reminderMessageId = remember(collection) { mutableIntStateOf(0) }
    // deleteSequence is passed to the action menu and used below as the key of the delete
    // confirmation.
    val deleteSequence = remember { mutableLongStateOf(0L) }
    val deletingMessage = remember(collection) { mutableStateOf<JSONObject?>(null) }
    val clipboardError = remember(collection) { mutableStateOf<String?>(null) }
    val loadingEarlier = remember(collection) { mutableStateOf(false) }
    val messages = m.messages
    // While a cursor exists, a "load earlier" row takes list index 0 and every message index moves
    // down by one.
    val earlier = m.nextCursor != null

    // The feeds restart whenever sessionGeneration changes, and any exception from starting them
    // is swallowed by runCatching.
    LaunchedEffect(m.sessionGeneration) { runCatching { m.startChatFeeds() } }
    // Follows the newest message unless a jump target is shown.
    LaunchedEffect(channelId, threadId, messages.lastOrNull()?.id()) {
        // The effect is keyed on the last message id, so it runs when a newer message arrives but
        // not when older pages are prepended. With 20 messages and an earlier row, it scrolls to
        // item 20; without the row, to item 19.
        if (m.messageJumpId == 0 && messages.isNotEmpty()) listState.scrollToItem(messages.size - 1 + if (earlier) 1 else 0)
    }
    // A target older than the loaded pages joins the pages before it; once scrolled to, the jump is done.
    LaunchedEffect(m.messageJumpId, messages.size, m.channelLoading) {
        val target = m.messageJumpId
        // A target that is not loaded pulls the previous page only when the cursor exceeds it and
        // nothing is loading. A null cursor counts as 0, so no page is pulled then. Because the
        // effect keys on messages.size and channelLoading, it runs again after each page until the
        // target appears. For example, target 150 with cursor 200 loads a page, while cursor 100
        // does not.
        if (target > 0 && messages.none { it.id() == target } && (m.nextCursor ?: 0) > target && !m.channelLoading) m.loadMessages(before = true)
        // Setting messageJumpId back to 0 ends the jump and lets the follow-newest effect above
        // scroll again.
        if (target > 0 && messages.any { it.id() == target }) { listState.scrollToItem(chatDestinationIndex(m, target, listState)); m.messageJumpId = 0 }
    }
    LaunchedEffect(channelId, listState) {
        // The flow emits true when there are messages and the list cannot scroll further down,
        // that is, at the bottom. ReadMarkCollector consumes these values, and the collection
        // restarts for each channel.
        snapshotFlow { messages.isNotEmpty() && !listState.canScrollForward }.collect(ReadMarkCollector(m, channelId, listState))
    }

    Column(modifier) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("message-list"), state = listState) {
            if (earlier) item(key = "load-earlier") { LoadEarlierItem(loadingEarlier, scope, m) }
            // One row renderer is built per list composition and shared by every item. communityId
            // falls back to 0 when there is no current channel.
            val row = ChatPageItemContent(
                messages, m, collection, selected, listState, translations, m.currentChannel()?.id("communityId") ?: 0, scope,
                refreshingAttachments, autoRefreshed, imagePreviewOrigin, imagePreview,
            )
            // Items are keyed by message id, so prepending an earlier page keeps existing items
            // and their state intact.
            items(messages.size, key = { messages[it].id() }) { index -> row(this, index) }
        }
        if (showComposer) ChatComposer(m, collection, channelId, threadId, imagePreviewOrigin, imagePreview, videoPreview)
    }

    // Dismissing the dialog clears selected, which removes the menu.
    selected.value?.let { message ->
        FixedSurfaceDialog({ selected.value = null }) {
            MessageActionMenu(
                m, message, collection, selected, reactionMessageId, plain(message.s("content")), context, clipboardError,
                refreshingAttachments, translations, scope, onForward, reminderMessageId, deleteSequence, deletingMessage,
            )
        }
    }
    // The reacting id is read into a local value, so the sheet's callbacks use the id present at
    // composition even after reactionMessageId is reset to 0.
    val reacting = reactionMessageId.intValue
    if (reacting != 0) {
        EmojiSheet(m, { reactionMessageId.intValue = 0 }, { reactionCurrent(collection, m, reacting) }) { emoji ->
            onEmojiPicked(m, scope, reacting, collection, reactionMessageId, emoji)
        }
    }
    if (reminderMessageId.intValue != 0) BookmarkReminderSheet(m, reminderMessageId.intValue) { reminderMessageId.intValue = 0 }
    // Wrapping the confirmation in key(deleteSequence) discards its remembered state whenever the
    // sequence changes, so each new delete request starts a fresh dialog.
    deletingMessage.value?.let { message ->
        key(deleteSequence.longValue) { MessageDeleteConfirmation(m, message, { collection.current() }) { deletingMessage.value = null } }
    }
    imagePreview.value?.let { url -> ImageViewer(m, url) { imagePreview.value = null } }
    videoPreview.value?.let { url -> VideoViewer(m, url) { videoPreview.value = null } }
}

/** The other form of the chat page: the open channel's list, forwarding through [onForward]. */
@Composable
internal fun ChatPageContent(model: InoriModel, onForward: (JSONObject) -> Unit) {
    val collection = rememberMessageCollectionSurface(model, model.channel to model.thread?.id(), true)
    // The surface is keyed on the channel and thread id pair, so opening another channel or thread
    // gives a new surface. The composer is shown only when no thread is open.
    MessageList(model, collection, model.channel, model.thread?.id(), model.thread == null, Modifier.fillMaxSize(), onForward)
}

@Composable
private fun ChatComposer(
    m: InoriModel,
    collection: MessageCollectionSurface,
    channelId: Int,
    threadId: Int?,
    imagePreviewOrigin: androidx.compose.runtime.MutableState<Triple<Int, Int, Int>?>,
    imagePreview: androidx.compose.runtime.MutableState<String?>,
    videoPreview: androidx.compose.runtime.MutableState<String?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The binding's guard is evaluated at call time, so spoiler reads and writes are refused once
    // the surface is stale or the model has moved to another channel.
    val binding = remember(collection) { ComposerSpoilerBinding { collection.current() && m.channel == channelId } }
    val snapshot = remember(collection) { mutableStateOf<ComposerSpoilerBinding.Snapshot?>(null) }
    val focus = remember { FocusRequester() }
    val uploading = remember(collection) { mutableStateOf(false) }
    val creatingPost = remember(collection) { mutableStateOf(false) }
    val attachmentMenu = remember(collection) { mutableStateOf(false) }
    val attachmentSequence = remember { mutableLongStateOf(0L) }
    val menuSnapshot = remember(collection) { mutableStateOf<ComposerSpoilerBinding.Snapshot?>(null) }
    val attachmentRequest = remember(collection) { mutableStateOf<((List<Uri>) -> Unit)?>(null) }
    val formattingHelp = remember(collection) { mutableStateOf(false) }
    val createPoll = remember(collection) { mutableStateOf(false) }
    val emojiPicker = remember(collection) { mutableStateOf(false) }
    val emojiSearch = remember(collection) { mutableStateOf(false) }
    // The emoji panel height has no key, so it is kept across surface changes.
    val emojiHeight = remember { mutableStateOf<Dp>(280.dp) }
    // An empty selection is ignored. Results go to whichever request attachmentRequest holds when
    // they arrive, and are dropped if it is null.
    val photos = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isNotEmpty()) attachmentRequest.value?.invoke(uris)
    }
    // A cancelled document pick returns a null Uri, which is ignored.
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { attachmentRequest.value?.invoke(listOf(it)) }
    }
    // Pending attachments are stored per channel id, so each channel keeps its own unsent files.
    val pending = m.attachments[channelId].orEmpty()
    val restriction = m.postingRestriction()
    // wait is the remaining slow-mode time in seconds, which the send guard and the button state
    // both read. A missing channel gives a limit of 0.
    val wait = slowModeCountdown(m, m.currentChannel()?.optInt("slowModeSeconds") ?: 0)

    fun send() {
        // These guards repeat the send button's enabled checks, so a call that arrives after state
        // changed does nothing.
        if (!collection.current() || m.sending || uploading.value || wait > 0) return
        // With no pending files, the message is sent at once with an empty attachment list and no
        // upload.
        if (pending.isEmpty()) { m.send(emptyList()) {}; return }
        // Both flags are set before the coroutine starts, so the send and add buttons turn off at
        // once. The flags are then handed to the upload call with the other values.
        uploading.value = true
        creatingPost.value = true
        // For each file, an explicit choice in attachmentSpoilers wins. Otherwise the flag comes
        // from the document's name, and a failure reading the name gives false.
        val hidden = pending.associateWith { uri ->
            m.attachmentSpoilers[channelId to uri] ?: runCatching { MessageSpoilers.attachment(documentName(context, uri)) }.getOrDefault(false)
        }
        scope.launch {
            try {
                // The token, generations, edit target, composer text, reply and thread are read
                // when the coroutine starts. mentions is copied with toList, so later edits to the
                // live list do not affect this send.
                chatPageUploadAttachments(
                    pending, m, context, hidden, m.rpc.token, m.accountGeneration, m.editing, channelId, m.composer,
                    m.mentions.toList(), m.thread, m.reply, 0, false, creatingPost, uploading,
                )
            } catch (e: java.util.concurrent.CancellationException) {
                // Cancellation is rethrown so the coroutine is cancelled normally instead of being
                // reported as a failure.
                throw e
            } catch (e: Exception) {
                // Any other exception from the upload or send is passed to m.fail.
                m.fail(e)
            }
        }
    }

    m.reply?.let { reply ->
        ComposerBar(m.t("回复 ${m.name(reply.id("userId"))}", "Replying to ${m.name(reply.id("userId"))}")) { m.reply = null }
    }
    // Cancelling the edit bar calls cancelMessageEdit on the model, whereas the reply bar only
    // clears reply.
    if (m.editing != null) ComposerBar(m.t("编辑消息", "Editing message")) { m.cancelMessageEdit() }
    if (pending.isNotEmpty()) {
        val item = ChatPagePendingItemContent(pending, m, imagePreviewOrigin, imagePreview, videoPreview, context, uploading, pending)
        // Pending items are laid out by index with no keys. The same list is passed twice to the
        // item content.
        LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { items(pending.size) { index -> item(this, index) } }
    }
    ComposerMentionSuggestions(m, binding, snapshot.value, snapshot.value != null) { focus.requestFocus() }
    TypingIndicator(m)
    if (wait > 0) {
        Text(
            m.t("慢速模式：$wait 秒后可发送", "Slow mode: you can send in ${wait}s"),
            Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
        )
    }
    // With a posting restriction, the early return stops composition here, so the input row, emoji
    // picker, add menu, formatting help and poll sheet are all left out.
    if (restriction != null) {
        Text(restriction, Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton({
            // A fresh snapshot of the composer is taken as the menu opens, and the sequence is
            // bumped. A handler from an earlier opening then sees a different sequence and ignores
            // its click.
            menuSnapshot.value = binding.read?.invoke()
            attachmentSequence.longValue++
            attachmentMenu.value = true
        }, enabled = !uploading.value) { Icon(InoriIcons.add, m.t("添加到消息", "Add to message")) }
        // New attachments are appended and deduplicated, so the same Uri picked twice appears
        // once. After a user edit, mention offsets are rebased and the live list is refilled in
        // place.
        AttachmentComposer(
            value = m.composer,
            onChange = { text ->
                m.composer = text
                val account = m.accountGeneration
                val navigation = m.navigationRevision
                if (text.isNotBlank() && m.typing.shouldSend(channelId, threadId ?: 0)) {
                    // The account generation and navigation revision are read before launching, so
                    // the typing signal carries the state from the moment of typing. It is sent
                    // only for non-blank text and when typing.shouldSend agrees.
                    scope.launch { m.signalTypingNow(account, navigation, channelId, threadId ?: 0) }
                }
            },
            placeholder = m.t("发送消息", "Message"),
            onAttachment = { uri -> m.attachments[channelId] = (m.attachments[channelId].orEmpty() + uri).distinct() },
            modifier = Modifier.weight(1f).focusRequester(focus).testTag("composer"),
            fontSize = m.messageFontSize,
            editLast = { editLastOwnMessage(m) },
            spoilerBinding = binding,
            userEdited = { before, after ->
                val shifted = mentionsAfterEdit(before, after, m.mentions)
                m.mentions.clear()
                m.mentions.addAll(shifted)
            },
            selectionChanged = { snapshot.value = it },
            mentions = m.mentions,
        )
        IconButton({ emojiPicker.value = !emojiPicker.value }) { Text("☺", fontSize = 20.sp) }
        // The button also needs either non-blank text or a pending file. send() checks its guards
        // again when it runs.
        IconButton(
            ::send,
            enabled = !m.sending && !uploading.value && wait == 0 && (m.composer.isNotBlank() || pending.isNotEmpty()),
        ) { Icon(InoriIcons.check, m.t("发送", "Send")) }
    }
    // The inline picker and the search sheet share the spoiler binding. A pick from search closes
    // the search sheet and then inserts through insertEmoji.
    if (emojiPicker.value) ChatPageEmojiPicker(m, emojiSearch, emojiPicker, binding, emojiHeight)
    if (emojiSearch.value) EmojiSheet(m, { emojiSearch.value = false }, binding.current) { emoji ->
        emojiSearch.value = false
        insertEmoji(binding, m, emojiPicker, emoji)
    }

    if (attachmentMenu.value) {
        val taken = menuSnapshot.value
        // The spoiler edit is built from the snapshot taken when the menu opened, not from the
        // current composer state, and is null when there is no snapshot.
        val edit = taken?.let { composerSpoilerEdit(it, m.t("隐藏内容", "hidden text")) }
        // opened records the sequence value for this menu session. The menu compares it with
        // attachmentSequence to reject clicks from a stale session.
        val opened = attachmentSequence.longValue
        FixedSurfaceDialog({ attachmentMenu.value = false }) {
            // binding is passed both as binding and as spoilerBinding, so the menu's identity
            // check between the two passes for this composer.
            ChatPageAttachmentMenu(
                m, collection, attachmentMenu, photos, document, taken, edit, attachmentSequence, opened, binding, binding,
                formattingHelp, createPoll, attachmentRequest, focus,
            )(this)
        }
    }
    if (formattingHelp.value) MessageFormattingHelp(m) { formattingHelp.value = false }
    if (createPoll.value) PollComposerSheet(m) { createPoll.value = false }
}

@Composable
private fun ComposerBar(label: String, cancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        // The close icon has a null content description, so the visible label alone identifies the
        // bar to accessibility services.
        IconButton(cancel) { Icon(InoriIcons.close, null) }
    }
}
