/*
 * Primary-tinted plus icon for the add-server button, with its content description taken from
 * model.t given Chinese and English text.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ServerRailAddServerIcon(
  private val model: InoriModel,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(
      InoriIcons.add,
      model.t("添加服务器", "Add server"),
      tint = MaterialTheme.colorScheme.primary,
    )
  }
}
