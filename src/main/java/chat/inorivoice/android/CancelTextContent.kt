/*
 * Shows the localized Cancel label inside a row-scoped slot, such as a button's content lambda.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CancelTextContent(
    private val model: InoriModel
) {
    @Composable
    fun RowScope.invoke() {
        Text(model.t("取消", "Cancel"))
    }
}
