/*
 * Cancel-button text for channel deletion, passed to model.t in Chinese and English; it reads
 * "Close" once the deletion is committed.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ChannelDeleteCancelLabel(deletion: ManagementEdit, model: InoriModel) {
    Text(model.t(if (deletion.committed) "关闭" else "取消", if (deletion.committed) "Close" else "Cancel"))
}
