/*
 * Shows an event's cover image and an editor for choosing, removing or undoing a cover on a draft.
 * EventCoverImage displays either a locally picked Uri or a server file, and tracks loading and
 * failure in state that starts fresh for each URL; a Retry button makes it load again.
 * EventCoverEditor shows that preview and a status line, then opens the system document picker. It
 * keeps a pending callback, so the chosen Uri reaches the cover only if the same draft and editor
 * are still current when the result comes back.
 */
package chat.inorivoice.android

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.json.JSONObject

@Composable
fun EventCoverImage(
    m: InoriModel,
    file: JSONObject? = null,
    localUri: Uri? = null
) {
    // With neither source given, nothing is composed, not even the placeholder box.
    if (file == null && localUri == null) return
    val context = LocalContext.current
    // A local Uri takes priority: if both are passed, the file is ignored.
    val url = localUri?.toString() ?: fileUrl(file)
    // Keying on url resets both flags when the source changes, so a stale failure from the
    // previous cover never carries over.
    val loading = remember(url) { mutableStateOf(true) }
    val failed = remember(url) { mutableStateOf(false) }
    // Bumped by Retry so the image request is issued again.
    val retryCount = remember(url) { mutableIntStateOf(0) }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Keying on the retry count disposes the failed AsyncImage and composes a new one; going
        // from 0 to 1 starts a fresh request for the same url.
        key(url, retryCount.intValue) {
            AsyncImage(
                model = if (localUri != null) {
                    ImageRequest.Builder(context).data(localUri).build()
                } else {
                    imageRequest(context, m, url)
                },
                contentDescription = m.t("活动封面", "Event cover"),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onLoading = {
                    loading.value = true
                    failed.value = false
                },
                onSuccess = {
                    loading.value = false
                    failed.value = false
                },
                onError = {
                    loading.value = false
                    failed.value = true
                }
            )
        }
        // The callbacks and Retry never set loading and failed both true, so the spinner and the
        // error column never show together.
        if (loading.value) {
            BusySpinner(Modifier.size(28.dp))
        }
        if (failed.value) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(m.t("封面暂时无法显示", "Cover unavailable"), style = MaterialTheme.typography.bodySmall)
                // Loading is set before the new request reports, so the spinner appears at once.
                TextButton(onClick = {
                    loading.value = true
                    failed.value = false
                    retryCount.intValue += 1
                }
                ) {
                    Text(m.t("重试封面", "Retry cover image"))
                }
            }
        }
    }
}

@Composable
fun EventCoverEditor(
    m: InoriModel,
    draft: EventDraft,
    interactive: Boolean,
    current: () -> Boolean
) {
    // The editor is hidden entirely when covers are unsupported.
    if (!eventCoversSupported(m)) return
    val cover = draft.cover
    // A non-null value means a picker launch is pending; canChange then disables every cover
    // button. This state is not keyed, so it survives a draft change.
    val pickerRequest = remember { mutableStateOf<((Uri) -> Unit)?>(null) }
    // Keyed on draft, so switching drafts clears an old picker error.
    val pickerFailed = remember(draft) { mutableStateOf(false) }
    // These updated states let the callback built at launch time read current values when the
    // result arrives, possibly several compositions later.
    val latestDraft = rememberUpdatedState(draft)
    val canChoose = rememberUpdatedState(interactive && !cover.reviewRequired)
    val currentEditor = rememberUpdatedState(current)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val attempt = pickerRequest.value
        // The pending request is cleared before any check, so a cancelled pick (null uri) also
        // re-enables the buttons.
        pickerRequest.value = null
        if (uri != null) attempt?.invoke(uri)
    }
    Text(
        m.t("活动封面", "Event cover"),
        style = MaterialTheme.typography.titleSmall
    )
    if (!cover.removed) EventCoverImage(m, cover.currentFile, cover.uri)
    Text(
        when {
            cover.removed -> m.t(
                "保存后移除封面",
                "The cover will be removed when saved."
            )
            cover.uri != null -> m.t(
                "已选择图片，保存时才上传。",
                "Image selected. It uploads only when saved."
            )
            else -> m.t(
                "可选图片，建议横向构图。",
                "Optional image; a landscape composition works best."
            )
        },
        style = MaterialTheme.typography.bodySmall
    )
    if (pickerFailed.value) {
        Text(
            m.t(
                "无法打开图片选择器，请重新选择封面。",
                "Couldn't open the image picker. Try choosing a cover again."
            ),
            color = MaterialTheme.colorScheme.error
        )
    }
    // Choosing must be allowed and no pick in flight; Remove and Undo use the same rule.
    val canChange = canChoose.value && pickerRequest.value == null
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            if (pickerRequest.value != null || !current() || !canChoose.value) return@OutlinedButton
            pickerFailed.value = false
            pickerRequest.value = { uri ->
                if (
                    current() &&
                    latestDraft.value === draft &&
                    currentEditor.value() &&
                    canChoose.value &&
                    eventCoversSupported(m)
                ) {
                    cover.choose(uri)
                }
            }
            try {
                // If launching throws, the pending request is cleared and the error line is shown,
                // so the buttons do not stay disabled.
                picker.launch(arrayOf("image/*"))
            } catch (_: ActivityNotFoundException) {
                pickerRequest.value = null
                pickerFailed.value = true
            } catch (_: SecurityException) {
                pickerRequest.value = null
                pickerFailed.value = true
            }
        }, enabled = canChange) { Text(m.t("选择封面", "Choose cover")) }
        // Remove appears only when there is a picked or saved cover to remove.
        if (cover.uri != null || cover.currentFile != null) {
            TextButton(onClick = { cover.remove() }, enabled = canChange) {
                Text(m.t("移除封面", "Remove cover"))
            }
        }
        // Undo appears only after the cover has been changed.
        if (cover.changed) {
            TextButton(onClick = { cover.reset() }, enabled = canChange) {
                Text(m.t("撤销封面修改", "Undo cover change"))
            }
        }
    }
}
