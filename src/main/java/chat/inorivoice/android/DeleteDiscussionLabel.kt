/*
 * A composable row label for deleting a discussion, localized through m.t. It is drawn in the
 * theme's error color to mark a destructive choice.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeleteDiscussionLabel(
    val m: InoriModel,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            text = m.t("删除讨论…", "Delete discussion…"),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
