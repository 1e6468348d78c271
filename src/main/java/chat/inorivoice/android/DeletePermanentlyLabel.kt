/*
 * Composable RowScope label for the permanent delete action, drawn in MaterialTheme's error color
 * instead of the default text color.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeletePermanentlyLabel(
  private val m: InoriModel,
) {
  @Composable
  operator fun RowScope.invoke() {
      Text(
          m.t("永久删除", "Delete permanently"),
          color = MaterialTheme.colorScheme.error,
      )
  }
}
