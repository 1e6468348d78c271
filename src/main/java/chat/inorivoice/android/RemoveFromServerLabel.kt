/*
 * Composable row label for the remove-from-server menu entry, with Chinese and English wording
 * passed to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class RemoveFromServerLabel(private val m: InoriModel) {
    @Composable
    operator fun RowScope.invoke() { Text(m.t("移出服务器", "Remove from server")) }
}
