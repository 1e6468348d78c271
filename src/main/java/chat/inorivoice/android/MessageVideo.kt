/*
 * A message's video attachment: a collection surface per attachment and attempt, gone once the
 * attachment is removed or its source unavailable, around the video frame (MessageVideoContent).
 * A token-protected address is fetched fresh for each attempt; any other one plays as it stands.
 */
package chat.inorivoice.android

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun MessageVideo(
    m: InoriModel,
    url: String,
    name: String,
    onLoadFailure: () -> Unit,
    attachmentId: String = url,
    origin: Triple<Int, Int, Int>? = null,
    attachmentAttempt: Int = 0,
    declaredSize: Long = -1,
) {
    val surface = rememberMessageCollectionSurface(m, "message-video:$attachmentId:$attachmentAttempt")
    val watch by rememberUpdatedState(rememberAttachmentWatch(m, surface, origin))
    fun current() = surface.current() &&
        (origin == null || (watch?.removed != true && !m.attachmentSourceUnavailable(origin)))
    if (!current()) {
        if (surface.current()) Text(m.t("附件暂不可用", "Attachment unavailable"))
        return
    }
    key(surface) {
        val (messageId, channelId, fileId) = origin ?: Triple(0, 0, 0)
        val protected = origin != null && Uri.parse(url).getQueryParameter("accessToken") != null
        MessageVideoContent(
            m, url, ChatWire.Attachment(ChatWire.MessageIdValue(messageId, channelId), fileId, declaredSize),
            if (protected) Unit else url, name, attachmentAttempt, ::current, onLoadFailure,
        )
    }
}
