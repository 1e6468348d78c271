/*
 * Row content for the edit-profile button: model.t is given a Chinese and an English label, and
 * the string it returns is the text that is shown.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EditProfileButtonText(
  private val model: InoriModel,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Text(model.t("编辑资料与设置", "Edit profile & settings"))
  }
}
