/*
 * Renders, inside a row, one Text label for opening content with another app, with its string
 * passed through the model's t call.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class OpenWithAppButtonText(private val model: InoriModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = model.t("使用其他应用打开", "Open with another app"),
        )
    }
}
