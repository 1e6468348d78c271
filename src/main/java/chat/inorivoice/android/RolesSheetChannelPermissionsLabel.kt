/*
 * Row label whose text m.t picks from a Chinese and an English string for the default channel
 * permissions.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RolesSheetChannelPermissionsLabel(private val m: InoriModel) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(m.t("默认频道权限", "Default channel permissions"))
    }
}
