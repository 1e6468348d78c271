/*
 * Composable RowScope label that shows cancel wording, passing its Chinese and English forms to
 * m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CancelRowLabel(
  private val m: InoriModel,
) {
  @Composable
  operator fun RowScope.invoke() {
      Text(m.t("取消", "Cancel"))
  }
}
