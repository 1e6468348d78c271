/*
 * Renders one pending attachment as a 120 dp tile with a preview area, a spoiler toggle and a
 * remove button. Tapping an image writes its URI string into imagePreview, and tapping a video
 * writes it into videoPreview; any other type shows a disabled button. The spoiler flag comes from
 * model.attachmentSpoilers, keyed by current channel and URI, or else from a default based on the
 * document name. Toggling and removal both go through the model. While uploading is true, both
 * controls are disabled.
 */
package chat.inorivoice.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
internal fun ChatAttachmentItem(
    uri: Uri,
    model: InoriModel,
    imagePreviewOrigin: MutableState<Triple<Int, Int, Int>?>,
    imagePreview: MutableState<String?>,
    videoPreview: MutableState<String?>,
    context: Context,
    uploading: MutableState<Boolean>,
    pending: List<Uri>,
) {
    Column(modifier = Modifier.width(120.dp).padding(8.dp)) {
        // The MIME type is looked up once per URI. A throwing or null getType gives an empty
        // string, which matches neither prefix check, so the tile gets the disabled button.
        val mime = remember(uri) { runCatching { context.contentResolver.getType(uri) }.getOrNull().orEmpty() }
        if (mime.startsWith("image/")) {
            AsyncImage(
                model = uri,
                contentDescription = model.t("预览图片", "Preview image"),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                        .clickable {
                            // The shared origin is reset to null before the URI is set, so no
                            // origin triple from an earlier preview stays paired with this image.
                            imagePreviewOrigin.value = null
                            imagePreview.value = uri.toString()
                        },
                contentScale = ContentScale.Fit,
            )
        } else {
            // The button is enabled only for video/ types, and onClick repeats the same check.
            TextButton(
                onClick = { if (mime.startsWith("video/")) videoPreview.value = uri.toString() },
                modifier = Modifier.fillMaxWidth().height(72.dp),
                enabled = mime.startsWith("video/"),
            ) {
                Text(model.t("预览视频", "Preview video"), color = MaterialTheme.colorScheme.primary)
            }
        }
        // An explicit per-channel choice wins; otherwise it is derived from the document name.
        val spoiler =
            model.attachmentSpoilers[model.channel to uri]
                ?: remember(uri) {
                    // The default is remembered per URI, and any failure in documentName or
                    // MessageSpoilers.attachment yields false. Because the explicit entry is keyed
                    // by channel as well, the same URI in another channel falls back to this
                    // default.
                    runCatching { MessageSpoilers.attachment(documentName(context, uri)) }.getOrDefault(false)
                }
        // The whole row takes the toggle, so tapping the label also flips the flag. The new value
        // is stored only in the model and is read back on the next recomposition.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .toggleable(
                        value = spoiler,
                        enabled = !uploading.value,
                        role = Role.Checkbox,
                        onValueChange = { model.setAttachmentSpoiler(uri, it) },
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null so the checkbox only shows state and the row's toggleable
            // alone handles taps, which avoids toggling twice.
            Checkbox(
                checked = spoiler,
                onCheckedChange = null,
                enabled = !uploading.value,
            )
            Text(model.t("剧透", "Spoiler"), fontSize = 12.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                model.t("待发送附件", "Attachment"),
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // The explicit spoiler entry is cleared first, then the URI is dropped from the
            // passed-in pending list. List minus removes only the first equal element.
            IconButton(
                enabled = !uploading.value,
                onClick = {
                    model.setAttachmentSpoiler(uri, null)
                    model.pendingAttachments = pending - uri
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(Icons.Default.Close, model.t("移除附件", "Remove attachment"))
            }
        }
    }
}
