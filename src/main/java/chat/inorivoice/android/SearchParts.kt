/*
 * The pieces of message search: what a search looks for, the file picked for a preview with the
 * check captured when it was picked, a result row's texts and its jump, and the availability check
 * and URL renewal of a previewed attachment.
 */
package chat.inorivoice.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

enum class SearchResultKind { ALL, MESSAGES, FILES }

/** A file result chosen for preview; [current] stays true while the selection still holds. */
internal data class SearchAttachment(val message: JSONObject, val file: JSONObject, val current: () -> Boolean)

@Composable
internal fun SearchResultHeadline(result: JSONObject, m: InoriModel) {
    Text(plain(result.s("content")), maxLines = 3, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun SearchResultSupporting(result: JSONObject, m: InoriModel) {
    val channel = m.channels.firstOrNull { it.id() == result.id("channelId") }?.s("name")
    Text(listOf(m.name(result.id("userId")), channel?.let { "#$it" } ?: m.t("会话", "Conversation"), m.fmt(result.optString("createdAt")))
        .joinToString(" · "), style = MaterialTheme.typography.bodySmall)
}

/** Closes the search and opens the result, unless a file is opening or access changed since the list was drawn. */
internal fun searchResultClickAction(
    surface: MessageCollectionSurface,
    accessRevision: Long,
    m: InoriModel,
    openingFile: MutableState<Boolean>,
    close: () -> Unit,
    result: JSONObject,
): () -> Unit = {
    if (!openingFile.value && m.pollAccessRevision == accessRevision) {
        surface.dismiss {
            close()
            m.openSearchResult(result)
        }
    }
}

internal fun searchAttachmentPreviewAvailable(
    current: () -> Boolean,
    model: InoriModel,
    origin: Triple<Int, Int, Int>,
    watch: State<MessageChangeJournal.AttachmentWatch>,
): Boolean = current() && !watch.value.removed && !model.attachmentSourceUnavailable(origin)

/** Renews the previewed attachment's URL; a denial marks it unavailable and leaves the preview. */
internal fun searchAttachmentPreviewRetry(
    scope: CoroutineScope,
    current: () -> Boolean,
    model: InoriModel,
    origin: Triple<Int, Int, Int>,
    watch: State<MessageChangeJournal.AttachmentWatch>,
    refreshing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    message: JSONObject,
    file: JSONObject,
    onUnavailable: () -> Unit,
    back: () -> Unit,
    url: MutableState<String?>,
    previewAttempt: MutableIntState,
) {
    val available = SearchAttachmentPreviewRetryRenewed(current, model, origin, watch)
    if (!available() || refreshing.value) return
    refreshing.value = true
    failed.value = false
    scope.launch {
        try {
            val renewed = currentAttachmentUrl(model, message, file, available)
            if (available()) {
                url.value = renewed
                previewAttempt.intValue++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (available()) {
                if (isAttachmentAccessDenied(e)) {
                    onUnavailable()
                    back()
                    model.error = model.t("附件已不可用。", "This attachment is no longer available.")
                } else {
                    failed.value = true
                }
            }
        } finally {
            if (current()) refreshing.value = false
        }
    }
}
