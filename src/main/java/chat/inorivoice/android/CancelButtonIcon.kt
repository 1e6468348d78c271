/*
 * Draws the expand-more icon, taking its accessibility description from m.t with the Cancel
 * strings.
 */
package chat.inorivoice.android

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CancelButtonIcon(m: InoriModel) { Icon(InoriIcons.expandMore, contentDescription = m.t("取消", "Cancel")) }
