/*
 * Shows the refresh-preview button label, letting the model's t pick the Chinese or English text.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VoiceLinkRefreshPreviewLabel(
  model: InoriModel,
) {
  Text(model.t("刷新预览", "Refresh preview"))
}
