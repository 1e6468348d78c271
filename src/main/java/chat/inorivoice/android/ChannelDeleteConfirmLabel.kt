/*
 * Confirm-button text for channel deletion, passing Chinese and English strings to model.t; it
 * reads "Refresh & close" once the deletion is committed.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ChannelDeleteConfirmLabel(deletion: ManagementEdit, model: InoriModel) {
    Text(model.t(if (deletion.committed) "刷新并关闭" else "删除", if (deletion.committed) "Refresh & close" else "Delete"))
}
