/*
 * Composable row label for the ban-from-server menu entry, with Chinese and English wording passed
 * to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class BanFromServerLabel(private val m: InoriModel) {
    @Composable
    operator fun RowScope.invoke() { Text(m.t("在此服务器封禁", "Ban from this server")) }
}
