/*
 * Shows one attachment found by search: a title, then an image, video, audio or plain file view
 * chosen by the flags, a save button for media, an error line with a retry button, and a
 * full-screen image viewer. The caller owns all the mutable state (url, failed, refreshing,
 * fullImage, previewAttempt), and this function only reads it or sets flags in callbacks. Retries
 * go to searchAttachmentPreviewRetry with the same state objects. Every child gets
 * previewAttempt.intValue as its attempt counter.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import kotlin.Triple

@Composable
internal fun SearchAttachmentPreviewContent(
    model: InoriModel,
    name: String,
    message: JSONObject,
    file: JSONObject,
    isImage: Boolean,
    isVideo: Boolean,
    isAudio: Boolean,
    identity: String,
    origin: Triple<Int, Int, Int>,
    watch: State<MessageChangeJournal.AttachmentWatch>,
    current: () -> Boolean,
    refreshing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    fullImage: MutableState<Boolean>,
    url: MutableState<String?>,
    scope: CoroutineScope,
    previewAttempt: MutableIntState,
    onUnavailable: () -> Unit,
    back: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            name,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The url is read once per composition, so the chosen branch and the full-image viewer
        // below use the same value. When it is null, only a placeholder line is shown.
        val currentUrl = url.value
        if (currentUrl == null) {
            Text(model.t("附件暂不可用", "Attachment unavailable"))
        } else if (isImage) {
            MessageImage(
                model,
                currentUrl,
                identity,
                index = previewAttempt.intValue,
                attachment = origin
            ) {
                // A tap opens the full-size viewer only under the same availability check.
                if (searchAttachmentPreviewAvailable(current, model, origin, watch)) {
                    fullImage.value = true
                }
            }
        } else if (isVideo) {
            // The declared size comes from the file's "size" key, and is -1 when that key is
            // absent.
            MessageVideo(
                model,
                currentUrl,
                name,
                {
                    if (searchAttachmentPreviewAvailable(current, model, origin, watch)) {
                        failed.value = true
                    }
                },
                attachmentId = identity,
                origin = origin,
                attachmentAttempt = previewAttempt.intValue,
                declaredSize = file.optLong("size", -1)
            )
        } else if (isAudio) {
            MessageAudio(
                model,
                currentUrl,
                name,
                identity,
                previewAttempt.intValue,
                attachmentOrigin = origin,
                onLoadFailure = {
                    if (searchAttachmentPreviewAvailable(current, model, origin, watch)) {
                        failed.value = true
                    }
                }
            )
        } else {
            // Plain files get MessageFile with the whole message and file, and no save button is
            // added below.
            MessageFile(model, message, file)
        }
        if (isImage || isVideo || isAudio) {
            SaveAttachmentButton(model, message, file)
        }
        if (failed.value) {
            Text(
                model.t("附件未能加载。", "The attachment could not be loaded."),
                color = MaterialTheme.colorScheme.error
            )
        }
        // The button also stays visible while refreshing, but it is disabled then, so a second
        // retry cannot start until refreshing goes back to false.
        if (failed.value || refreshing.value) {
            TextButton(
                onClick = {
                    searchAttachmentPreviewRetry(
                        scope,
                        current,
                        model,
                        origin,
                        watch,
                        refreshing,
                        failed,
                        message,
                        file,
                        onUnavailable,
                        back,
                        url,
                        previewAttempt
                    )
                },
                enabled = !refreshing.value
            ) {
                // The label follows refreshing, so it reads as in progress until the retry clears
                // that flag.
                if (refreshing.value) {
                    Text(model.t("正在刷新…", "Refreshing…"))
                } else {
                    Text(model.t("重新加载附件", "Reload attachment"))
                }
            }
        }
        // Opening the viewer needs all three: the flag, the availability check rerun on each
        // composition, and a non-null url. Its close callback clears fullImage.
        if (fullImage.value &&
            searchAttachmentPreviewAvailable(current, model, origin, watch) &&
            currentUrl != null
        ) {
            ImageViewer(model, currentUrl, origin, file.optLong("size", -1)) { fullImage.value = false }
        }
    }
}
