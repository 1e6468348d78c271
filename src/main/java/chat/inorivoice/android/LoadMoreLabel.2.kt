/*
 * Label text for loading more results; its RowScope receiver limits callers to row content.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.LoadMoreLabel(m: InoriModel) {
    Text(m.t("加载更多结果", "Load more results"))
}
