/*
 * Renders the mark-as-read label, passing Chinese and English text to model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelListSecondLabel(
    private val model: InoriModel,
) {
   @Composable
   operator fun invoke() {
      Text(model.t("标记为已读", "Mark as read"))
   }
}
