/*
 * Draws the close icon; model.t supplies its accessibility content description.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun privateDiscussionsCloseIcon(model: InoriModel) {
    Icon(InoriIcons.close, contentDescription = model.t("关闭", "Close"))
}
