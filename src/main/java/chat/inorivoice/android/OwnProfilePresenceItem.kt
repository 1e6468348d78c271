/*
 * Lazy-list item that draws PresenceChoices for the shared model, so all of the presence selection
 * lives in that composable.
 */
package chat.inorivoice.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class OwnProfilePresenceItem(
  private val model: InoriModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    PresenceChoices(model)
  }
}
