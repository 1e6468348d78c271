/*
 * Icon content for the rail's home button: the outlined chat bubble, with its content description
 * taken from model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ServerRailMessagesIcon(
  private val model: InoriModel,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Icon(InoriIcons.chatBubbleOutline, model.t("私信", "Messages"))
  }
}
