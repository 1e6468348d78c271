/*
 * The pieces of a pinned message's row: its author's name, its text (plain when links are off),
 * its attachments and their image previews, the jump to the original message and the unpin
 * action. The jump and unpin act only while the dialog is current, its rows belong to the current
 * access revision and the row is still listed.
 */
package chat.inorivoice.android

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun authorName(author: JSONObject?, m: InoriModel): String =
    author?.let { it.s("name").ifEmpty { it.s("username") } }?.ifEmpty { null } ?: m.t("未知用户", "Unknown user")

/** The message's files; an entry may wrap its file under "file". */
internal fun attachments(row: JSONObject): List<JSONObject> = row.rows("attachments").map { it.optJSONObject("file") ?: it }

/** The files shown as image previews. */
internal fun previewAttachments(row: JSONObject): List<JSONObject> = attachments(row).filter { file ->
    file.s("mimeType").startsWith("image/") ||
        file.s("originalName", file.s("name")).substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "avif")
}

/** The text of a message; with compactMedia the files without a preview are named below it. */
@Composable
internal fun MessageBody(row: JSONObject, m: InoriModel, disableLinks: Boolean = false, compactMedia: Boolean = false) {
    if (disableLinks) Text(plain(row.s("content")), maxLines = 8, overflow = TextOverflow.Ellipsis)
    else SpoilerMessage(m, row.id(), row.s("content"))
    if (compactMedia) {
        val previewed = previewAttachments(row).map { it.id() }.toSet()
        attachments(row).filter { it.id() !in previewed }.forEach {
            Text("📎 " + it.s("originalName", it.s("name")), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The preview images in a row; tapping one opens it full size. */
@Composable
internal fun AttachmentPreview(row: JSONObject, m: InoriModel, preview: List<JSONObject>) {
    val open = remember(row) { mutableStateOf<JSONObject?>(null) }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        preview.forEachIndexed { index, file ->
            Box(Modifier.size(96.dp)) {
                MessageImage(m, fileUrl(file), file.s("_accessToken").ifEmpty { null }, index = index,
                    attachment = Triple(row.id(), row.id("channelId"), file.id())) { open.value = file }
            }
        }
    }
    open.value?.let { file ->
        fileUrl(file)?.let { url -> ImageViewer(m, url, Triple(row.id(), row.id("channelId"), file.id()), file.optLong("size", -1)) { open.value = null } }
    }
}

@Composable
internal fun PinnedMessageHeadline(record: JSONObject, model: InoriModel) {
    Text(plain(record.s("content")), maxLines = 3, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun PinnedMessageSupport(model: InoriModel, record: JSONObject) {
    Text("${authorName(record.optJSONObject("user"), model)} · ${model.fmt(record.optString("createdAt"))}",
        style = MaterialTheme.typography.bodySmall)
}

internal fun canUnpin(model: InoriModel, channel: Int): Boolean =
    model.bootstrap.optJSONObject("features")?.optBoolean("explicitMessagePin") == true && model.canPinMessages(channel)

/** Closes the dialog and opens the pinned message, while its row is still shown for the current access. */
internal class PinnedMessageJump(
    private val model: InoriModel,
    private val surface: MessageCollectionSurface,
    private val channel: Int,
    private val denied: MutableState<Boolean>,
    private val rowsAccess: MutableLongState,
    private val rows: MutableState<List<JSONObject>>,
    private val record: JSONObject,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (denied.value || rowsAccess.longValue != model.pollAccessRevision || !model.canViewMessageChannel(channel) ||
            rows.value.none { it.id() == record.id() }
        ) return
        surface.dismiss {
            close()
            model.openSearchResult(record)
        }
    }
}

/** The row's Unpin button: unpins, then has the list reload; a failure shows the sheet's unpin error. */
@Composable
internal fun PinnedMessageUnpinAction(
    record: JSONObject,
    access: State<JSONObject?>,
    surface: MessageCollectionSurface,
    model: InoriModel,
    channel: Int,
    denied: MutableState<Boolean>,
    rowsAccess: MutableLongState,
    unpinning: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    unpinFailed: MutableState<Boolean>,
    scope: CoroutineScope,
    generation: MutableIntState,
    reload: MutableIntState,
) {
    val revision = model.pollAccessRevision
    fun current() = surface.current() && access.value != null && !denied.value && rowsAccess.longValue == revision &&
        model.pollAccessRevision == revision && rows.value.any { it.id() == record.id() }
    TextButton({
        if (!current() || unpinning.value || !canUnpin(model, channel)) return@TextButton
        unpinning.value = true
        unpinFailed.value = false
        scope.launch {
            try {
                if (model.updateMessagePin(channel, record.id(), false, true) { current() } && surface.current()) {
                    generation.intValue++
                    reload.intValue++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (surface.current()) unpinFailed.value = true
            } finally {
                unpinning.value = false
            }
        }
    }, enabled = !unpinning.value) { Text(model.t("取消置顶", "Unpin")) }
}
