/*
 * Renders the forum's create-post button as a full-width list item, disabled whenever a
 * restriction value is present, with a short note shown below it in that case.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ForumCreateButton(
  model: InoriModel,
  restriction: String?,
  onCreate: () -> Unit,
) {
  Button(
    onClick = onCreate,
    modifier = Modifier.fillMaxWidth(),
    enabled = restriction == null,
  ) { Text(model.t("发布新帖子", "New post")) }
  // The restriction text itself is never displayed; any non-null value produces the same fixed
  // bilingual notice.
  if (restriction != null) {
    Text(
      model.t(
        "此频道目前不能创建帖子，请查看规则或联系管理员。",
        "Posts cannot be created in this channel right now. Check its rules or contact an administrator.",
      ),
      Modifier.padding(top = 8.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
