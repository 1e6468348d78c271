/*
 * Shows the accept-invitation button label, with the model's t choosing the Chinese or English
 * string.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VoiceLinkAcceptInvitationLabel(
  model: InoriModel,
) {
  Text(model.t("接受邀请", "Accept invitation"))
}
