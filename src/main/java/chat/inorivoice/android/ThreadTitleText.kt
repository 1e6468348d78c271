/*
 * Shows a thread title in at most two lines, ellipsized.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import org.json.JSONObject

@Composable
fun ThreadTitleText(message: JSONObject, m: InoriModel) {
  // Blank forumTitle falls back to content; if both end up blank, the attachment label is shown.
  val rawTitle = plain(s(message,"forumTitle").ifBlank{s(message,"content")})
  Text(rawTitle.ifBlank{m.t("附件讨论串","Attachment thread")}, maxLines=2, overflow=TextOverflow.Ellipsis)
}
