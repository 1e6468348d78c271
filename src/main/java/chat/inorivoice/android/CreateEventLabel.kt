/*
 * Builds the create-event button content: an add icon with a null description, since the text
 * beside it already names the action.
 */
package chat.inorivoice.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CreateEventLabel(m: InoriModel) {
    Icon(InoriIcons.add, contentDescription = null)
    Text(m.t("创建活动", "Create event"))
}
