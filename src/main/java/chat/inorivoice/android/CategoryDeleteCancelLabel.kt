/*
 * Cancel-button text for category deletion, passed to model.t in Chinese and English; it reads
 * "Close" once the edit is committed.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CategoryDeleteCancelLabel(edit: ManagementEdit, model: InoriModel) {
    Text(model.t(if (edit.committed) "关闭" else "取消", if (edit.committed) "Close" else "Cancel"))
}
