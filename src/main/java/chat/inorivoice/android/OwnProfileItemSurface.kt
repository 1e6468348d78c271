/*
 * Renders the user's own profile card as a lazy-list item. It is a Surface with 20dp rounded
 * corners, and OwnProfileItemSurfaceContent builds its content from the user JSON and the model:
 * the avatar beside the name, the username and the presence.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal class OwnProfileItemSurface(
  private val user: JSONObject,
  private val model: InoriModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    Surface(
      shape = RoundedCornerShape(20.dp),
      content = { OwnProfileItemSurfaceContent(user, model)() },
    )
  }
}

internal class OwnProfileItemSurfaceContent(
  private val user: JSONObject,
  private val model: InoriModel,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
      Avatar(model, user, 56)
      Column(Modifier.padding(start = 14.dp)) {
        Text(user.s("name"), style = MaterialTheme.typography.titleMedium)
        Text("@" + user.s("username"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(model.statusLabel(user.s("status")), style = MaterialTheme.typography.bodySmall)
      }
    }
  }
}
