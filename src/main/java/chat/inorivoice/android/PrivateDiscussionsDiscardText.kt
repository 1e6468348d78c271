/*
 * Renders the discard-and-close label through model.t; it can be called only within a RowScope.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.privateDiscussionsDiscardText(model: InoriModel) {
    Text(model.t("放弃并关闭", "Discard and close"))
}
