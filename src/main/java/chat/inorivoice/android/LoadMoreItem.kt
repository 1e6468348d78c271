/*
 * Renders a button that asks the state for more interested people.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.LoadMoreItem(m: InoriModel, state: CommunityEventsState, scope: CoroutineScope) {
  val enabled = !state.busy
  // Keyed on scope and state, so recomposition keeps one lambda until either changes; the launch
  // runs people(true) outside the composition.
  val onClick: () -> Unit = remember(scope, state) { { scope.launch { state.people(true) } } }
  TextButton(enabled = enabled, onClick = onClick) { Text(m.t("加载更多", "Load more")) }
}
