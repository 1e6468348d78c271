/*
 * Renders a thread-list row with an error message and a Retry button. A retry click relaunches
 * state.load(true) in discussionScope only when canUseSidebar passes and sidebar.directory(parent)
 * still returns this exact state object. Because the check is by reference, a row left over from a
 * replaced directory cannot reload it.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChannelListErrorItem(
  private val m: InoriModel,
  private val active: Boolean,
  private val owner: MessageCollectionSurface,
  private val sidebar: ChannelDiscussionSidebar,
  private val parent: Int,
  private val state: ThreadDirectoryState,
  private val discussionScope: CoroutineScope,
) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      modifier = Modifier.padding(start = 28.dp, end = 8.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = m.t("讨论串加载失败", "Could not load threads"),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
      )
      TextButton(
        onClick =
          remember(active, owner, sidebar, parent, state, discussionScope) {
            {
              if (canUseSidebar(active, owner, sidebar) && sidebar.directory(parent) === state) {
                discussionScope.launch { state.load(true) }
              }
            }
          },
      ) {
        Text(m.t("重试", "Retry"))
      }
    }
  }
}
