/*
 * Shows the close-link button label, with the model's t choosing between the Chinese and English
 * strings.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VoiceLinkCloseLinkLabel(
  model: InoriModel,
) {
  Text(
    model.t(
      "关闭链接",
      "Close link",
    ),
  )
}
