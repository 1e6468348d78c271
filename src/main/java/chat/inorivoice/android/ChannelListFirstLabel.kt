/*
 * Renders the dialog's cancel label, passing Chinese and English text to model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelListFirstLabel(
    private val model: InoriModel,
) {
   @Composable
   operator fun invoke() {
      Text(model.t("取消", "Cancel"))
   }
}
