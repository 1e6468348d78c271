/*
 * Lays out a forum post card's text: the title, an optional excerpt, and a footer with the
 * author's name and the reply count read from the post JSON.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ForumPostSummary(
  model: InoriModel,
  post: JSONObject,
  title: String,
  excerpt: String,
) {
  Column(Modifier.padding(16.dp)) {
    // An empty title falls back to a localized placeholder; titles are clamped to two lines and
    // excerpts to three.
    Text(
      title.ifEmpty { model.t("未命名帖子", "Untitled post") },
      style = MaterialTheme.typography.titleMedium,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
    )
    if (excerpt.isNotEmpty()) {
      Text(
        excerpt,
        Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
      )
    }
    // optInt yields 0 when the count is missing; the English text uses "reply" only for exactly 1,
    // so 0 gives "0 replies".
    Text(
      "${model.name(post.id("userId"))} · ${post.optInt("replyCount")} ${
        model.t("条回复", if (post.optInt("replyCount") == 1) "reply" else "replies")
      }",
      Modifier.padding(top = 8.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
