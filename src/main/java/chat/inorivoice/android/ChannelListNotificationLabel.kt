/*
 * Renders the notification settings label, passing Chinese and English text to model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChannelListNotificationLabel(
    private val model: InoriModel,
) {
   @Composable
   operator fun invoke() {
      Text(model.t("通知设置", "Notification settings"))
   }
}
