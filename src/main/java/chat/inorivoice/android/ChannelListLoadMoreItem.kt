/*
 * Renders a Load more button for a thread list. A click launches state.load(true) in
 * discussionScope, but only if canUseSidebar passes and sidebar.directory(parent) is still the
 * same state instance, compared by reference.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelListLoadMoreItem(
  private val active: Boolean,
  private val owner: MessageCollectionSurface,
  private val sidebar: ChannelDiscussionSidebar,
  private val parent: Int,
  private val state: ThreadDirectoryState,
  private val discussionScope: CoroutineScope,
  private val m: InoriModel,
) {
  @Composable
  fun LazyItemScope.Content() {
    TextButton(
      onClick =
        remember(active, owner, sidebar, parent, state, discussionScope) {
          {
            if (canUseSidebar(active, owner, sidebar) && sidebar.directory(parent) === state) {
              discussionScope.launch { state.load(true) }
            }
          }
        },
      modifier = Modifier.padding(start = 20.dp),
      enabled = !state.busy,
    ) {
      Text(m.t("加载更多", "Load more"))
    }
  }
}
