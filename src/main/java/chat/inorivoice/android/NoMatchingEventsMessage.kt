/*
 * Shows the text for when loaded events exist but none match the search, and suggests clearing it
 * or loading more.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NoMatchingEventsMessage(private val model: InoriModel) {
    @Composable
    fun LazyItemScope.Content() {
        Text(model.t("已加载活动中没有匹配项，可清除搜索或加载更多。", "No loaded events match. Clear the search or load more."))
    }
}
