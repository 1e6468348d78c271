/*
 * Draws an 18dp disclosure icon, expandMore when expanded and chevronRight otherwise, passing the
 * caller's content description through for accessibility.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ExpandIcon(expanded: Boolean, contentDescription: String) {
    Icon(if (expanded) InoriIcons.expandMore else InoriIcons.chevronRight, contentDescription, Modifier.size(18.dp))
}
