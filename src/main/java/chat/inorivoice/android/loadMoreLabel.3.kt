/*
 * Emits the Load more text inside a RowScope, passing both Chinese and English strings to m.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.loadMoreLabel(m: InoriModel) {
    Text(m.t("加载更多", "Load more"))
}
