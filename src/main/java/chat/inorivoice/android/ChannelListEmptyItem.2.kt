/*
 * Renders the placeholder text for a channel with no threads, with the wording chosen by the
 * channel's type.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class ChannelThreadsEmptyItem(
  private val ch: JSONObject,
  private val m: InoriModel,
) {
  @Composable
  fun LazyItemScope.Content() {
    Text(
      text =
        if (ch.s("type") == "FORUM") {
          m.t("暂无帖子", "No posts yet")
        } else {
          m.t("暂无活跃讨论串", "No active threads")
        },
      modifier = Modifier.padding(start = 28.dp, top = 6.dp, bottom = 6.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
