/*
 * Labels the confirm button: once the request is committed it offers to refresh and close,
 * otherwise to save permissions.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ChannelPermissionSaveOrRefreshLabel(
    state: ChannelPermissionRequest,
    model: InoriModel,
) {
    Text(
        if (state.committed) {
            model.t("刷新并关闭", "Refresh & close")
        } else {
            model.t("保存权限", "Save permissions")
        },
    )
}
