/*
 * Row-scoped close-search label; internal visibility lets other files in the module reuse it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CloseSearchLabel(m: InoriModel) {
    Text(m.t("关闭搜索", "Close search"))
}
