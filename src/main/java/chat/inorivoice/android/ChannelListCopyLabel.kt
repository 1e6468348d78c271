/*
 * Renders the copy-link label, passing Chinese and English text to model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelListCopyLabel(
    private val model: InoriModel,
) {
   @Composable
   operator fun invoke() {
      Text(model.t("复制频道链接", "Copy channel link"))
   }
}
