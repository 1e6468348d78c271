/*
 * Shows a plain Cancel label inside a row, in Chinese or English through model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChannelPermissionCancelText(model: InoriModel) {
    Text(model.t("取消", "Cancel"))
}
