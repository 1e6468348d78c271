/*
 * Renders the row for the ForwardTarget at an index. Its name is the headline, and the supporting
 * content is the entry in state.results found by target.key rather than by position.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

internal class ForwardGroupItemContent(
    private val items: List<Any?>,
    private val state: ForwardState,
    private val m: InoriModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val target = items[index] as ForwardTarget
        val result = state.results[target.key]
        ListItem(
            headlineContent = { TargetNameText(target).Content() },
            supportingContent = { ResultText(m, result).Content() },
        )
    }
}
