/*
 * Shows the localized Mark as read label inside a row-scoped slot, here used as Button content.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MarkAsReadTextContent(
    private val model: InoriModel
) {
    @Composable
    fun RowScope.invoke() {
        Text(model.t("标记为已读", "Mark as read"))
    }
}
