/*
 * Renders the keep-editing label; the RowScope receiver lets it sit inside button content.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.privateDiscussionsKeepEditingText(model: InoriModel) {
    Text(model.t("继续编辑", "Keep editing"))
}
