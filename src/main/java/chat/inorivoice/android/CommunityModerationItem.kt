/*
 * Lazy-list item with a load-more button that asks the shared moderation state for more data on a
 * coroutine.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommunityModerationItem(
    private val state: CommunityModerationState,
    private val scope: CoroutineScope,
    private val m: InoriModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The button is disabled while state.busy is true; each click launches load(true) in the
        // caller's scope rather than blocking composition.
        TextButton(onClick = { scope.launch { state.load(true) } }, enabled = !state.busy) {
            Text(m.t("加载更多", "Load more"))
        }
    }
}
