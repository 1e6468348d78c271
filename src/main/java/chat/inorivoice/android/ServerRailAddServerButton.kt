/*
 * Tonal icon button of the caller's iconSize that calls the supplied addServer callback and shows
 * ServerRailAddServerIcon.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ServerRailAddServerButton(
  private val addServer: () -> Unit,
  private val iconSize: Dp,
  private val model: InoriModel,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Unlike the home item, it passes no shape or colors. It keeps the FilledTonalIconButton
    // defaults and never reflects any selection or tab state.
    FilledTonalIconButton(
      onClick = addServer,
      modifier = Modifier.size(iconSize),
      content = { ServerRailAddServerIcon(model)() },
    )
  }
}
