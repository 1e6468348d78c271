/*
 * Confirm-button text for category deletion, passing Chinese and English strings to model.t; it
 * reads "Refresh & close" once the edit is committed.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CategoryDeleteConfirmLabel(edit: ManagementEdit, model: InoriModel) {
    Text(model.t(if (edit.committed) "刷新并关闭" else "删除", if (edit.committed) "Refresh & close" else "Delete"))
}
