/*
 * Runs message search for the current channel through the "messages.search" RPC by default and
 * shows message hits, file hits and an inline attachment preview inside one dialog. SearchSheet
 * keeps one MessageSearchState per account generation, access revision, community and channel, and
 * closes it when it is replaced or leaves composition. Message and attachment change subscriptions
 * feed updateFiles, which flags file results whose file is gone. Those flags disable file buttons
 * and end an open preview. A preview holds a current() check captured at selection, and
 * SearchAttachmentPreview returns to the list as soon as that check fails.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SearchSheet(m: InoriModel, search: suspend (JSONObject) -> JSONObject = { payload -> jo(m.rpc.query("messages.search", payload)) }, close: () -> Unit) {
    // Any change to these four keys builds a fresh state, so the per-state flags and the selected
    // file below also reset. The DisposableEffect keyed on state then closes the old one.
    val state = remember(
        m.accountGeneration,
        m.pollAccessRevision,
        m.community,
        m.channel,
    ) { MessageSearchState(m.channel, search) }
    DisposableEffect(state) { onDispose { state.forget() } }
    val coroutine = rememberCoroutineScope()
    val surface = rememberMessageCollectionSurface(m, state)
    // Captured when this composition ran; click handlers compare it with the live revision, so a
    // tap that lands after access changed is ignored.
    val accessRevision = m.pollAccessRevision
    val openingFile = remember(state) { mutableStateOf(false) }
    val fileOpenError = remember(state) { mutableStateOf(false) }
    // Keyed by (messageId, channelId, fileId) in that order; a true entry means the file is
    // unavailable. Entries are only ever added, never cleared, for the life of this state.
    val unavailableFiles = remember(state) {
        mutableStateMapOf<Triple<Int, Int, Int>, Boolean>()
    }
    DisposableEffect(m, state) {
        // A null message is treated as a deletion and flags every file result of that message. A
        // present message whose completeAttachmentFiles gives null is ignored.
        val unsubscribeDeleted = m.subscribeMessageChanges { channelId, messageId, message ->
            val files = if (message != null) completeAttachmentFiles(message) else null
            if (message == null || files != null) {
                updateFiles(state, unavailableFiles, channelId, messageId, files)
            }
        }
        val unsubscribeAttachments = m.subscribeAttachmentChanges { channelId, messageId, files ->
            updateFiles(state, unavailableFiles, channelId, messageId, files)
        }
        // Hand-built dispose result so that both unsubscribe calls run when m or state changes.
        object : DisposableEffectResult {
            override fun dispose() {
                unsubscribeDeleted()
                unsubscribeAttachments()
            }
        }
    }
    val selectedFile = remember(state) { mutableStateOf<SearchAttachment?>(null) }
    val listState = rememberLazyListState()
    // Once the captured check fails, the list is shown again even though selectedFile still holds
    // the stale attachment.
    val preview = selectedFile.value?.takeIf { it.current() }
    // A dismiss request while previewing only returns to the list; otherwise the surface dismisses
    // and then calls close.
    FixedSurfaceDialog({ if (preview != null) selectedFile.value = null else surface.dismiss(close) }) {
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        // Ignored while search is not allowed or a file is opening. It clears the file error and
        // drops keyboard focus before launching the search; more=true asks for the next page.
        fun submit(more: Boolean = false) {
            if (!state.canSearch || openingFile.value) return
            fileOpenError.value = false
            keyboard?.hide()
            focus.clearFocus(force = true)
            coroutine.launch { state.search(more) }
        }
        if (preview != null) {
            // Same (messageId, channelId, fileId) order as unavailableFiles, so the flag set here
            // disables the matching list row.
            val key = Triple(preview.message.id(), preview.message.id("channelId"), preview.file.id())
            // Each callback checks identity against selectedFile so that a callback from a
            // replaced preview has no effect.
            SearchAttachmentPreview(
                m,
                preview,
                { if (selectedFile.value === preview) selectedFile.value = null },
                { if (selectedFile.value === preview) unavailableFiles[key] = true },
                { if (preview.current()) surface.dismiss { close(); m.openSearchResult(preview.message) } },
            )
            return@FixedSurfaceDialog
        }
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .imePadding(),
            state = listState,
            contentPadding = PaddingValues(16.dp),
        ) {
            item {
                OutlinedTextField(state.query, state::edit, Modifier.fillMaxWidth(), singleLine = true, label = { Text(m.t("关键词", "Keywords")) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions { submit() })
                TextButton(onClick = { submit() }, enabled = state.canSearch && !openingFile.value) {
                    Text(m.t("搜索", "Search"))
                }
                if (fileOpenError.value) Text(m.t("无法打开文件。", "The file could not be opened."))
            }
            // The "message:" and "file:" prefixes keep the two groups' keys distinct even when a
            // message id equals a file key.
            items(state.results, key = { "message:" + it.id() }) { message ->
                TextButton(
                    onClick = {
                        if (!openingFile.value && m.pollAccessRevision == accessRevision) {
                            surface.dismiss {
                                close()
                                m.openSearchResult(message)
                            }
                        }
                    },
                ) { Text(message.s("content")) }
            }
            if (state.fileResults.isNotEmpty()) item { Text(m.t("文件", "Files")) }
            items(
                state.fileResults,
                key = { "file:${it.id("messageId")}:${it.optJSONObject("file")?.id()}" },
            ) { result ->
                val file = result.optJSONObject("file") ?: JSONObject()
                // A file object with no id falls back to an empty JSONObject, so a result without
                // "file" still gets an origin.
                val origin = Triple(result.id("messageId"), result.id("channelId"), file.id())
                // A file counts as available only if neither the local flag nor the model reports
                // its source as unavailable.
                fun available() = unavailableFiles[origin] != true && !m.attachmentSourceUnavailable(origin)
                TextButton(
                    onClick = {
                        if (available() && !openingFile.value) {
                            // Falls back to a copy of the result row, with its messageId as id, when
                            // it has no nested "message". The check is re-run on every use, so the
                            // preview ends if access changes or the file disappears.
                            selectedFile.value = SearchAttachment(result.optJSONObject("message") ?: JSONObject(result.toString()).put("id", result.id("messageId")), file) {
                                m.pollAccessRevision == accessRevision && available()
                            }
                        }
                    },
                    enabled = available(),
                ) { Text(file.s("originalName", file.s("name"))) }
            }
            if (state.hasMore) item {
                TextButton(onClick = { submit(true) }, enabled = !openingFile.value) { Text(m.t("加载更多", "Load more")) }
            }
            item { TextButton(onClick = close) { Text(m.t("关闭", "Close")) } }
        }
    }
}

// Marks search file results of a message as unavailable when their file is no longer attached to it.
private fun updateFiles(
    state: MessageSearchState,
    map: MutableMap<Triple<Int, Int, Int>, Boolean>,
    channelId: Int,
    messageId: Int,
    requestedFiles: JSONArray?,
) {
    // Rows may be either wrappers with a "file" object or bare files; both reduce to file ids. A
    // null list gives an empty set, which flags every file of the message.
    val replacement = (requestedFiles?.rows() ?: emptyList()).map { (it.optJSONObject("file") ?: it).id() }.toSet()
    // Example: results for message 7 hold files 3 and 5, and the replacement is [3]; only (7,
    // channelId, 5) is flagged.
    state.fileResults.filter { it.id("channelId") == channelId && it.id("messageId") == messageId }.forEach {
        // Results whose file has no positive id are never flagged.
        val requested = it.optJSONObject("file")?.id() ?: 0
        if (requested > 0 && requested !in replacement) map[Triple(messageId, channelId, requested)] = true
    }
}

@Composable
private fun SearchAttachmentPreview(
    m: InoriModel,
    attachment: SearchAttachment,
    back: () -> Unit,
    onUnavailable: () -> Unit,
    onJump: () -> Unit,
) {
    val (message, file, current) = attachment
    val origin = Triple(message.id(), message.id("channelId"), file.id())
    val name = file.s("name")
    val originalName = file.s("originalName", name)
    // Scoped by channel, message and file so spoiler state for this preview is kept apart from
    // other places the same file appears.
    val spoilerKey = "search:${origin.second}:${origin.first}:${origin.third}"
    val mimeType = file.s("mimeType").lowercase()
    val extension = originalName.substringAfterLast('.', "").lowercase()
    val image = mimeType.startsWith("image/") || extension in setOf("jpg", "jpeg", "png", "gif", "webp", "avif")
    val video = mimeType.startsWith("video/") || extension in setOf("mp4", "webm", "mov", "mkv", "avi", "m4v")
    val audio = mimeType.startsWith("audio/") || extension in setOf("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac")
    val url = remember(attachment) { mutableStateOf(fileUrl(file)) }
    val previewAttempt = remember(attachment) { mutableIntStateOf(0) }
    val loaded = remember(attachment) { mutableStateOf(false) }
    val failed = remember(attachment) { mutableStateOf(false) }
    val refreshing = remember(attachment) { mutableStateOf(false) }
    // rememberUpdatedState lets the available() closures read the latest watch even from a
    // coroutine started earlier.
    val watch = rememberUpdatedState(rememberAttachmentWatch(m, attachment, origin))
    // All three conditions must hold: the selection is still current, the watch has not seen the
    // file removed, and the model does not report the source unavailable.
    fun available() = current() && watch.value?.removed != true && !m.attachmentSourceUnavailable(origin)
    val previewAvailable = available()
    val unavailable = !previewAvailable
    // Runs when availability flips. Only an observed removal marks the file unavailable in the
    // list; a stale selection just returns.
    LaunchedEffect(unavailable) {
        if (unavailable) {
            if (watch.value?.removed == true) onUnavailable()
            back()
        }
    }
    val scope = rememberCoroutineScope()
    // Nothing is drawn once unavailable; the effect above handles leaving.
    if (!previewAvailable) return
    // Fetches a fresh URL for the attachment and bumps the attempt counter so the preview reloads.
    fun retry() {
        // The refreshing flag prevents overlapping refreshes, and the retry button is disabled
        // while one runs.
        if (!available() || refreshing.value) return
        refreshing.value = true
        failed.value = false
        scope.launch {
            try {
                // Passing available lets currentAttachmentUrl consult the same check while it
                // works.
                val renewed = currentAttachmentUrl(m, message, file, ::available)
                // Rechecked after the suspension because the attachment may have gone while the
                // URL was fetched; the attempt counter changes only with a new URL.
                if (available()) {
                    url.value = renewed
                    previewAttempt.intValue++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (available()) {
                    // A denial marks the file unavailable, leaves the preview and shows a
                    // model-wide error. Any other failure just offers a retry.
                    if (isAttachmentAccessDenied(e)) {
                        onUnavailable()
                        back()
                        m.error = m.t("附件已不可用。", "This attachment is no longer available.")
                    } else {
                        failed.value = true
                    }
                }
            } finally {
                // Only cleared while the selection is still current, so an abandoned preview is
                // not updated.
                if (current()) refreshing.value = false
            }
        }
    }
    Column(
        Modifier.fillMaxWidth().heightIn(max = 620.dp).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = back) { Text(m.t("返回搜索结果", "Back to search results")) }
        SpoilerAttachment(m, spoilerKey, MessageSpoilers.attachment(originalName)) {
            if (failed.value) {
                Text(m.t("预览加载失败。", "The preview could not be loaded."))
                TextButton(onClick = { retry() }, enabled = !refreshing.value) { Text(m.t("重试", "Retry")) }
            } else {
                Text(originalName)
            }
        }
        // Availability is rechecked at tap time because it can change between recompositions.
        TextButton(onClick = { if (available()) onJump() }) { Text(m.t("跳转到原消息", "Jump to original message")) }
    }
}
