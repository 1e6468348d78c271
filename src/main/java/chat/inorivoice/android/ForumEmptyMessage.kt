/*
 * Picks the placeholder text for an empty forum list from the search query and the posting
 * restriction.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ForumEmptyMessage(
  model: InoriModel,
  query: String,
  restriction: String?,
) {
  val text =
    when {
      // A non-blank query takes precedence over the restriction, and only an unrestricted forum
      // invites starting a conversation.
      query.isNotBlank() -> model.t("没有匹配的帖子", "No matching posts")
      restriction != null -> model.t("还没有帖子", "No posts yet")
      else -> model.t("还没有帖子，开始第一个讨论吧。", "No posts yet. Start a conversation.")
    }
  Text(text, Modifier.padding(vertical = 30.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}
