/*
 * Draws the close icon with a content description localized by model.t.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun CloseIcon(model: InoriModel) {
    Icon(InoriIcons.close, model.t("关闭", "Close"))
}
