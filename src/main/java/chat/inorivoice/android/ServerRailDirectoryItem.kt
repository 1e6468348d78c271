/*
 * Draws a fixed-size tonal icon button that runs the supplied onClick. Its icon description comes
 * from m.t, given a Chinese and an English label.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ServerRailDirectoryItem(private val onClick: () -> Unit, private val iconSize: Dp, private val m: InoriModel) {
    @Composable fun LazyItemScope.Content() {
        // Sized by iconSize, the same value ServerRailItemContent uses for its server icons.
        FilledTonalIconButton(onClick = onClick, modifier = Modifier.size(iconSize)) { Icon(InoriIcons.explore, m.t("发现服务器", "Discover servers")) }
        return
    }
}
