/*
 * Renders the text of the button that asks for more login records, choosing its language through
 * model.t.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class LoadMoreLabel(private val model: InoriModel) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(model.t("加载更多", "Load more"))
    }
}
