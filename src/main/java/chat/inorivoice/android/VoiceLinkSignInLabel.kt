/*
 * Shows the sign-in button label, which asks to accept the invitation before signing in only when
 * invite is true.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.VoiceLinkSignInLabel(
  invite: Boolean,
  model: InoriModel,
) {
  Text(model.t(if (invite) "接受邀请并登录" else "继续登录", if (invite) "Accept invitation and sign in" else "Continue to sign in"))
}
