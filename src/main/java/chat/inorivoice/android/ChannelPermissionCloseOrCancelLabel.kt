/*
 * Labels the dismiss button as Close after the request is committed and as Cancel before, choosing
 * the language through model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ChannelPermissionCloseOrCancelLabel(
    state: ChannelPermissionRequest,
    model: InoriModel,
) {
    Text(
        if (state.committed) {
            model.t("关闭", "Close")
        } else {
            model.t("取消", "Cancel")
        },
    )
}
