/*
 * Home entry of the server rail: a tonal icon button of the caller's iconSize that switches the
 * model to the friends tab. Its colors are read from model.tab on each composition, so it is
 * highlighted exactly while that tab is friends.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ServerRailHomeItem(
  private val model: InoriModel,
  private val iconSize: Dp,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Sets the same tab value that the color check compares against, so one click makes this
    // button highlighted.
    val onClick = remember(model) { { model.setTab("friends") } }
    // Both colors switch on model.tab == "friends": primary/onPrimary while it holds,
    // surfaceVariant/onSurfaceVariant otherwise. For example, after a community click sets the tab
    // to home, the button falls back to the variant colors.
    FilledTonalIconButton(
      onClick = onClick,
      modifier = Modifier.size(iconSize),
      shape = RoundedCornerShape(13.dp),
      colors = IconButtonDefaults.filledTonalIconButtonColors(
        containerColor = if (model.tab == "friends") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (model.tab == "friends") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
      ),
      content = { ServerRailMessagesIcon(model)() },
    )
  }
}
